/*
 * Says whether the first-start onboarding runs, and builds its steps, each bound to the same
 * activity and displayer.
 */
package com.allevan.android.goevent.derivation;

import android.app.Activity;

import com.allevan.android.goevent.modules.base.onboarding.OnBoardingStepDisplayer;
import com.allevan.android.goevent.modules.base.onboarding.steps.FacebookOnBoardingStep;
import com.allevan.android.goevent.modules.base.onboarding.steps.LocationOnBoardingStep;
import com.allevan.android.goevent.modules.base.onboarding.steps.OnBoardingStep;

import java.util.Arrays;
import java.util.List;

/**
 * The onboarding this app shows at its first start.
 */
public class OnBoardingConfig {

    private static final boolean ENABLED = true;

    public static boolean isEnabled() {
        return ENABLED;
    }

    /**
     * The onboarding steps in the order they are shown: location, then Facebook.
     */
    public static List<OnBoardingStep> getSteps(Activity activity, OnBoardingStepDisplayer displayer) {
        // Each call makes new step objects. Arrays.asList gives a fixed-size list, so adding or
        // removing a step throws UnsupportedOperationException. The explicit type argument keeps
        // the element type OnBoardingStep.
        return Arrays.<OnBoardingStep>asList(
                new LocationOnBoardingStep(activity, displayer),
                new FacebookOnBoardingStep(activity, displayer));
    }
}
