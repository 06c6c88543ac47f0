/*
 * Drives an onboarding step that offers Facebook login: the constructor records which of four
 * features are available, bindFragmentContent fills the fragment's title and builds the feature
 * text list that getFeatureTexts exposes, and the action button either starts a Facebook session
 * or moves straight on. When connecting, the step registers itself as a user listener before
 * executing the session task, and onUserConnected then turns on favorite sharing and advances.
 * proceedToNextStep posts the listener's unregistration to a handler and then calls the base
 * advance. The checkbox callback decides whether the action button connects at all.
 */
package com.allevan.android.goevent.modules.base.onboarding.steps;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.widget.CompoundButton;

import com.allevan.android.goevent.goframework.facebook.GOFacebook;
import com.allevan.android.goevent.goframework.manager.GOAccountManager;
import com.allevan.android.goevent.goframework.manager.GOConfigManager;
import com.allevan.android.goevent.goframework.manager.GOTextManager;
import com.allevan.android.goevent.goframework.manager.map.GOMapManager;
import com.allevan.android.goevent.modules.base.onboarding.OnBoardingStepDisplayer;
import com.allevan.android.goevent.modules.base.onboarding.fragments.FacebookOnboardingStepFragment;
import com.allevan.android.goevent.modules.base.onboarding.fragments.OnBoardingStepFragment;

import java.util.ArrayList;

public class FacebookOnBoardingStep extends OnBoardingStep implements GOFacebook.FacebookUserListener {

    /**
     * Availability of each feature, indexed 0 to 3; read by anyFeatureEnabled, hasMultipleFeatures
     * and bindFragmentContent to pick texts and the permission result.
     */
    private boolean[] featureFlags = new boolean[4];
    private ArrayList<String> featureTexts = new ArrayList<>();
    /**
     * Starts true, so the action button connects unless onCheckChanged has cleared it.
     */
    private boolean connectToFacebook = true;

    public FacebookOnBoardingStep(Context context, OnBoardingStepDisplayer displayer) {
        super(context, displayer);
        // initialize feature's availability
        featureFlags[0] = GOAccountManager.from(context).isFavoriteSharingActivated();
        featureFlags[1] = false;
        featureFlags[2] = GOMapManager.from(context).hasMapWithFriendFinder();
        featureFlags[3] = GOConfigManager.from(context).getBoolean("web_deployed");
    }

    @Override
    public Class<? extends OnBoardingStepFragment> getFragmentClass() {
        return FacebookOnboardingStepFragment.class;
    }

    @Override
    public String getSkipButtonText() {
        return GOTextManager.from(context).getString(106904);
    }

    @Override
    public String getActionButtonText() {
        return GOTextManager.from(context).getString(106925);
    }

    @Override
    public String getActionButtonImage() {
        return null;
    }

    /**
     * With all four flags false the result is true whatever the Facebook connection state.
     */
    @Override
    public Boolean hasPermission() {

        // If any feature requires connected user, the permission is not granted when user is not connected
        return anyFeatureEnabled() ? GOFacebook.from(context).isConnected() : true;
    }

    /**
     * The single-feature title is used only when exactly one flag is set and it is the first:
     * flags {true,false,false,false} give one text, while {true,false,true,false} count two, take
     * the else branch and add one text per set flag in index order.
     */
    @Override
    public void bindFragmentContent(@NonNull OnBoardingStepFragment stepFragment) {
        // Bind texts
        if (!hasMultipleFeatures() && featureFlags[0]) {
            stepFragment.getTitleTextView().setText(GOTextManager.from(context).getString(106901));
            featureTexts.add(GOTextManager.from(context).getString(106902));
        } else {
            stepFragment.getTitleTextView().setText(GOTextManager.from(context).getString(106905));
            if (featureFlags[0]) {
                featureTexts.add(GOTextManager.from(context).getString(106906));
            }
            if (featureFlags[1]) {
                featureTexts.add(GOTextManager.from(context).getString(106907));
            }
            if (featureFlags[2]) {
                featureTexts.add(GOTextManager.from(context).getString(106908));
            }
            if (featureFlags[3]) {
                featureTexts.add(GOTextManager.from(context).getString(106909));
            }
        }
    }

    @Override
    protected void proceedToNextStep() {
        // Unregistering is deferred to a later pass of the current thread's message loop, so it
        // runs after the current callback, such as onUserConnected, has returned.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                GOFacebook.from(context).unregisterUserListener(FacebookOnBoardingStep.this);
            }
        });
        super.proceedToNextStep();
    }

    @Override
    public void onActionButtonClicked() {
        super.onActionButtonClicked();
        if (connectToFacebook) {
            // Registering before execute lets onUserConnected fire for the login this task starts;
            // the cast requires the step's context to be an Activity.
            GOFacebook.from(context).registerUserListener(context, this);
            GOFacebook facebook = GOFacebook.from(context);
            facebook.execute((Activity) context, new GOFacebook.FacebookSessionTask(facebook) {
                @Override
                public void sessionClosed(Context context) {

                }

                @Override
                public void permissionsEnsured(Context context) {

                }

                @Override
                public void permissionsDenied(Context context) {

                }

                @Override
                public void sessionOpened(Context context) {

                }
            });
        } else {
            proceedToNextStep();
        }
    }

    /**
     * Stores the checkbox state for the next action-button click; a null isChecked would throw
     * when unboxed into the primitive field.
     */
    public void onCheckChanged(CompoundButton checkBox, Boolean isChecked) {
        connectToFacebook = isChecked;
    }

    @Override
    public void onUserConnected(Context context) {
        // Favorite sharing is enabled before advancing, so the account change is made while the
        // step is still active.
        GOAccountManager.from(context).enableFavoriteSharing(true, true);
        proceedToNextStep();
    }

    @Override
    public void onUserNotConnected(Context context) {

    }

    @Override
    public void onUserDisconnected(Context context) {

    }

    public ArrayList<String> getFeatureTexts() {
        return featureTexts;
    }

    /**
     * Stops at the first set flag; returns false only when all four flags are false.
     */
    private boolean anyFeatureEnabled() {
        boolean anyFeatureEnabled = false;
        for (boolean feature : this.featureFlags) {
            if (feature) {
                anyFeatureEnabled = true;
                break;
            }
        }
        return anyFeatureEnabled;
    }

    /**
     * Counts every set flag and needs at least two, so zero or one set flag returns false.
     */
    private boolean hasMultipleFeatures() {
        int numberOfFeatures = 0;
        for (boolean feature : this.featureFlags) {
            if (feature) numberOfFeatures++;
        }
        return numberOfFeatures > 1;
    }
}
