package com.allevan.android.goevent.modules.base.onboarding;

import com.allevan.android.goevent.modules.base.onboarding.steps.OnBoardingStep;

/**
 * Shows the onboarding steps one after the other; a step tells it when it is done.
 */
public interface OnBoardingStepDisplayer {

    /**
     * Moves on from the given step, if it is the one shown.
     */
    void onStepFinished(OnBoardingStep step);
}
