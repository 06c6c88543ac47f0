/*
 * Onboarding step for location access. Its page is LocationOnBoardingStepFragment, whose checkbox
 * drives askPermission. The action button either asks for both location permissions through
 * PermissionHelper and moves on from the result callback, or moves on at once. The step is skipped
 * whenever fine location is already granted.
 */
package com.allevan.android.goevent.modules.base.onboarding.steps;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.widget.CheckBox;

import com.allevan.android.goevent.goframework.manager.GOTextManager;
import com.allevan.android.goevent.goframework.util.PermissionHelper;
import com.allevan.android.goevent.modules.base.onboarding.OnBoardingStepDisplayer;
import com.allevan.android.goevent.modules.base.onboarding.fragments.LocationOnBoardingStepFragment;
import com.allevan.android.goevent.modules.base.onboarding.fragments.OnBoardingStepFragment;

/**
 * Asks for the location permission. With its checkbox checked (the default) the action button
 * asks Android for it and the step goes on once the user answered; unchecked, it goes on at once.
 */
public class LocationOnBoardingStep extends OnBoardingStep {

    /**
     * Request code of the permission request, passed to PermissionHelper to tell its result apart
     * from other requests.
     */
    private static final int REQUEST_LOCATION_PERMISSION = 8004;

    /**
     * Mirrors the checkbox; true until the user unchecks it.
     */
    private boolean askPermission = true;

    public LocationOnBoardingStep(Context context, OnBoardingStepDisplayer displayer) {
        super(context, displayer);
    }

    @Override
    public Class<? extends OnBoardingStepFragment> getFragmentClass() {
        return LocationOnBoardingStepFragment.class;
    }

    /**
     * Checks only fine location, though both fine and coarse are requested.
     */
    @Override
    public Boolean hasPermission() {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public void bindFragmentContent(@NonNull OnBoardingStepFragment stepFragment) {
        // Title and body come from GOTextManager by text id, so they follow the app's text tables.
        stepFragment.getTitleTextView().setText(GOTextManager.from(context).getString(106910));
        stepFragment.getBodyTextView().setText(GOTextManager.from(context).getString(106911));
        // The checkbox exists only on the second call, from the location page itself.
        if (((LocationOnBoardingStepFragment) stepFragment).getCheckboxTextView() != null) {
            ((LocationOnBoardingStepFragment) stepFragment).getCheckboxTextView().setText(GOTextManager.from(context).getString(106912));
        }
    }

    /**
     * Only stores the choice; nothing is asked until the action button.
     */
    public void onCheckChanged(CheckBox checkBox, boolean isChecked) {
        askPermission = isChecked;
    }

    @Override
    public void onActionButtonClicked() {
        // Runs the base action first, a no-op unless it gains behaviour.
        super.onActionButtonClicked();
        if (askPermission) {
            // The host Activity is needed to show the system dialog.
            PermissionHelper.with((Activity) context).request(
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
                    REQUEST_LOCATION_PERMISSION,
                    new PermissionHelper.OnPermissionResultListener() {
                        @Override
                        public void onPermissionResult(boolean granted) {
                            // Moves on whether or not access was granted; the choice is left to
                            // the user.
                            proceedToNextStep();
                        }
                    });
        } else {
            proceedToNextStep();
        }
    }
}
