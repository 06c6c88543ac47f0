/*
 * Callback a host implements to learn that onboarding is over, so it can drop the onboarding view.
 */
package com.allevan.android.goevent.modules.base.onboarding;

/**
 * Told by GOOnBoardingView when the last onboarding step is done.
 */
public interface OnBoardingListener {

    void onBoardingIsFinished();
}
