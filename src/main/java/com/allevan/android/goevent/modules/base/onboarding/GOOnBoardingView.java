/*
 * Drives onboarding as a chain of fragments hosted in this view. Attaching to the window schedules
 * the first step. Each step, when done, calls back onStepFinished, which places the next unmet
 * step's fragment in this view's id. When no step is left, the last fragment is removed and the
 * listener is told. currentStep is the shared cursor that ties the callbacks to the step on
 * screen.
 */
package com.allevan.android.goevent.modules.base.onboarding;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.widget.FrameLayout;

import com.allevan.android.goevent.R;
import com.allevan.android.goevent.derivation.OnBoardingConfig;
import com.allevan.android.goevent.goframework.manager.GOColorManager;
import com.allevan.android.goevent.modules.base.onboarding.fragments.OnBoardingStepFragment;
import com.allevan.android.goevent.modules.base.onboarding.steps.OnBoardingStep;

import java.util.List;

/**
 * Full-screen view that shows the onboarding steps of OnBoardingConfig one after the other, each
 * as its fragment through the given FragmentManager. Steps whose need is already met are passed
 * over. After the last step the listener is told.
 */
public class GOOnBoardingView extends FrameLayout implements OnBoardingStepDisplayer {

    /**
     * Must belong to the activity this view is added to, since fragments are placed by this view's
     * id.
     */
    private final FragmentManager fragmentManager;
    private final OnBoardingListener listener;
    private final List<OnBoardingStep> steps;
    /**
     * -1 until first attached, then the index of the step on screen; equals steps.size() once
     * finished.
     */
    private int currentStep = -1;

    public GOOnBoardingView(Activity activity, FragmentManager fragmentManager, OnBoardingListener listener) {
        super(activity);
        this.fragmentManager = fragmentManager;
        this.listener = listener;
        // The steps get this view as their displayer, so their proceedToNextStep calls come back
        // to onStepFinished.
        this.steps = OnBoardingConfig.getSteps(activity, this);

        // The fragment container id; findFragmentById and replace rely on it.
        setId(R.id.onboarding_view);
        setBackgroundColor(GOColorManager.from(activity).getColor("onboarding_alt_color"));
        // The view covers the screen below it, so it takes every touch.
        setClickable(true);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The fragments need this view in the activity's hierarchy as their container; the first
        // step is chosen on the next turn, as the listener may remove this view at once.
        if (currentStep < 0) {
            // Set before the post, so a detach and re-attach does not restart the steps.
            currentStep = 0;
            post(new Runnable() {
                @Override
                public void run() {
                    showStepAfter(-1);
                }
            });
        }
    }

    /**
     * Ignores calls from a step that is no longer on screen, such as a late permission result, so
     * one step cannot advance the chain twice.
     */
    @Override
    public void onStepFinished(OnBoardingStep step) {
        if (currentStep >= 0 && currentStep < steps.size() && steps.get(currentStep) == step) {
            showStepAfter(currentStep);
        }
    }

    /**
     * Starts after index and moves currentStep to the first step whose need is unmet; -1 means
     * start from the first step.
     */
    private void showStepAfter(int index) {
        currentStep = index + 1;
        // Example: steps [location granted, notifications not granted] and index -1 give
        // currentStep 1, so the first page is never shown.
        while (currentStep < steps.size() && steps.get(currentStep).hasPermission()) {
            currentStep++;
        }

        if (currentStep >= steps.size()) {
            // The shown fragment is the one in this view's container, if any.
            Fragment shown = fragmentManager.findFragmentById(getId());
            if (shown != null) {
                // commitAllowingStateLoss lets the transaction run even after the activity saved
                // its state, at the cost of it not surviving a restore.
                fragmentManager.beginTransaction().remove(shown).commitAllowingStateLoss();
            }
            listener.onBoardingIsFinished();
            return;
        }

        OnBoardingStep step = steps.get(currentStep);
        OnBoardingStepFragment fragment;
        try {
            // Reflection needs a public no-argument constructor on each step's fragment class;
            // without one onboarding stops with IllegalStateException.
            fragment = step.getFragmentClass().newInstance();
        } catch (InstantiationException | IllegalAccessException e) {
            throw new IllegalStateException("Cannot create the page of " + step.getClass().getSimpleName(), e);
        }
        // The fragment reads its texts and button actions from this step.
        fragment.setStep(step);
        fragmentManager.beginTransaction().replace(getId(), fragment).commitAllowingStateLoss();
    }
}
