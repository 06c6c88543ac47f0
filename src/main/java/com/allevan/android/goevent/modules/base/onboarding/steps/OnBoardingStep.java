/*
 * Base of each onboarding page. The page's fragment asks its step for texts and hands it button
 * taps. The step tells its OnBoardingStepDisplayer when it is done, and the displayer ignores
 * steps no longer on screen. hasPermission is read both by the displayer to skip steps and by
 * onFragmentStart to leave a page early.
 */
package com.allevan.android.goevent.modules.base.onboarding.steps;

import android.content.Context;
import android.support.annotation.NonNull;

import com.allevan.android.goevent.goframework.manager.GOTextManager;
import com.allevan.android.goevent.modules.base.onboarding.OnBoardingStepDisplayer;
import com.allevan.android.goevent.modules.base.onboarding.fragments.OnBoardingStepFragment;

/**
 * One onboarding page: its fragment class, its texts and what its buttons do. The context is the
 * host Activity.
 */
public abstract class OnBoardingStep {

    /**
     * Protected so subclasses can read texts, check permissions and reach the Activity.
     */
    protected Context context;
    private final OnBoardingStepDisplayer displayer;

    public OnBoardingStep(Context context, OnBoardingStepDisplayer displayer) {
        this.context = context;
        this.displayer = displayer;
    }

    public abstract Class<? extends OnBoardingStepFragment> getFragmentClass();

    /**
     * Texts are read each call, so they follow the current language.
     */
    public String getSkipButtonText() {
        return GOTextManager.from(context).getString(106904);
    }

    public String getActionButtonText() {
        return GOTextManager.from(context).getString(106925);
    }

    /**
     * A design image name for the action button's icon, or null for none.
     */
    public String getActionButtonImage() {
        return null;
    }

    /**
     * Whether what the step asks for is already there; such a step is not shown.
     */
    public abstract Boolean hasPermission();

    /**
     * Fills the fragment's views with this step's texts; subclasses may cast the fragment to their
     * own fragment class.
     */
    public abstract void bindFragmentContent(@NonNull OnBoardingStepFragment stepFragment);

    /**
     * The displayer moves on only if this step is the one shown.
     */
    protected void proceedToNextStep() {
        displayer.onStepFinished(this);
    }

    /**
     * No-op by default; subclasses decide what the action button does and when to call
     * proceedToNextStep.
     */
    public void onActionButtonClicked() {
    }

    /**
     * Skipping always moves on, with nothing granted.
     */
    public void onSkipButtonClicked() {
        proceedToNextStep();
    }

    /**
     * Runs each time the step's page starts, e.g. back from the background: a step whose need was
     * met meanwhile moves on.
     */
    public void onFragmentStart() {
        if (hasPermission()) {
            proceedToNextStep();
        }
    }
}
