/*
 * The start-up contract of a home activity: the activity supplies and inflates the views, and the
 * nested State walks through them. State advances through paired constants, a showing step
 * followed by its done step. processNextState keeps looping through steps it can pass and returns
 * at the first one that must wait, for a timer, a tap or the onboarding flag. StateReceiver posts
 * the timers on the main looper, and each timer calls back into processNextState. The activity
 * must set State.activity before calling processNextState.
 */
package com.allevan.android.goevent.root;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.allevan.android.goevent.R;
import com.allevan.android.goevent.derivation.OnBoardingConfig;
import com.allevan.android.goevent.goframework.manager.GOAdManager;
import com.allevan.android.goevent.goframework.util.GOUtils;
import com.allevan.android.goevent.modules.ads.Ad;

/**
 * The app's home activity: before the home screen it shows a splash screen, the interstitial ad
 * and the onboarding, in that order, driven by its State.
 */
public interface GOHomeActivity {

    /**
     * A null view lets the splash step end without waiting for its timer.
     */
    View getSplashscreenView();

    /**
     * Called as the splash step begins; the returned view is not used by State.
     */
    View inflateSplashscreenView();

    View getInterstitialAdView();

    /**
     * The returned view must contain an ImageView with the id interstitial_ad_image.
     */
    View inflateInterstitialAdView();

    /**
     * The onboarding step ends only once the finished flag is set in shared preferences and
     * processNextState runs again.
     */
    View inflateOnBoardingView();

    /**
     * Called once every start-up state has been processed.
     */
    void onAllStateProcessed();

    /**
     * The start-up steps of a home activity. It outlives a configuration change (the activity
     * retains it) and saves its step in the instance state.
     */
    class State {
        /**
         * processNextState walks these values in increasing order, and restoreState relies on each
         * showing step being followed by its done step.
         */
        public static final int STATE_NONE = 0;
        public static final int STATE_SPLASHSCREEN = 1;
        public static final int STATE_SPLASHSCREEN_DONE = 2;
        public static final int STATE_INTERSTITIAL = 3;
        public static final int STATE_INTERSTITIAL_DONE = 4;
        public static final int STATE_ONBOARDING = 5;
        public static final int STATE_ONBOARDING_DONE = 6;
        public static final int STATE_ALL_PROCESSED = 7;

        /** How long the splash screen shows, in milliseconds. */
        public static final long SPLASHSCREEN_DURATION = 1500;
        /** How long the interstitial ad shows, in milliseconds. */
        public static final long INTERSTITIAL_DURATION = 3000;

        /**
         * While this is null, processNextState does nothing.
         */
        public GOHomeActivity activity;
        public boolean firstStart = true;
        public int currentState = STATE_NONE;
        /**
         * The single timer for this State; schedule replaces any pending callback.
         */
        public final StateReceiver receiver = new StateReceiver();

        /**
         * Brings back the step saved in the instance state. A step that waited for a view goes
         * back to where that view is shown again, or on, for views that are gone for good.
         */
        public void restoreState(Bundle savedInstanceState) {
            // Without a saved step the current one is kept, for example on a retained State.
            if (savedInstanceState == null || !savedInstanceState.containsKey(GOUtils.getStartingStateKey())) {
                return;
            }
            int saved = savedInstanceState.getInt(GOUtils.getStartingStateKey());
            // Examples: a saved SPLASHSCREEN resumes at SPLASHSCREEN_DONE, so the splash is not
            // shown again. A saved ONBOARDING resumes at INTERSTITIAL_DONE, so the flag is checked
            // again and the onboarding view is inflated again if it is not finished.
            switch (saved) {
                case STATE_SPLASHSCREEN:
                    currentState = STATE_SPLASHSCREEN_DONE;
                    break;
                case STATE_INTERSTITIAL:
                    currentState = STATE_INTERSTITIAL_DONE;
                    break;
                case STATE_ONBOARDING:
                    currentState = STATE_INTERSTITIAL_DONE;
                    break;
                default:
                    currentState = saved;
                    break;
            }
        }

        public void saveState(Bundle outState) {
            // Saves even a waiting step; restoreState maps it back on restore.
            outState.putInt(GOUtils.getStartingStateKey(), currentState);
        }

        /**
         * An activity opened other than from the launcher (a link, a restart after a language
         * change) goes without the splash screen and the interstitial ad.
         */
        public void handleIntent(Intent intent) {
            // Only at the very start: a null intent or an ACTION_MAIN intent keeps the full
            // sequence. A link skips to INTERSTITIAL_DONE, but the onboarding can still show.
            if (currentState == STATE_NONE && intent != null && !Intent.ACTION_MAIN.equals(intent.getAction())) {
                currentState = STATE_INTERSTITIAL_DONE;
            }
        }

        /**
         * Moves on as far as it can: each step either shows its view and waits for it to be done,
         * or is passed over. After the last, the activity's onAllStateProcessed is called.
         */
        public void processNextState() {
            // A case that breaks loops on to the next step; a case that returns waits for an
            // outside call.
            while (activity != null) {
                switch (currentState) {
                    case STATE_NONE:
                        // The state is set before inflating, so a call that re-enters during
                        // inflation sees the splash step rather than starting again.
                        currentState = STATE_SPLASHSCREEN;
                        activity.inflateSplashscreenView();
                        receiver.schedule(this, SPLASHSCREEN_DURATION);
                        return;

                    case STATE_SPLASHSCREEN:
                        // The splash screen ends when its time is up.
                        if (activity.getSplashscreenView() != null && receiver.isScheduled()) {
                            // Waits while the view exists and the timer is pending. The timer
                            // clears pending before calling back, so that call falls through.
                            return;
                        }
                        removeView(activity.getSplashscreenView());
                        currentState = STATE_SPLASHSCREEN_DONE;
                        break;

                    case STATE_SPLASHSCREEN_DONE: {
                        // The interstitial ad of pubs.xml shows for a moment or until it is
                        // tapped; without one the step is passed over.
                        final Ad interstitial = GOAdManager.from((Context) activity).getInterstitial();
                        // The cast above requires the activity implementing this interface to be a
                        // Context.
                        if (interstitial == null) {
                            currentState = STATE_INTERSTITIAL_DONE;
                            break;
                        }
                        currentState = STATE_INTERSTITIAL;
                        showInterstitial(activity.inflateInterstitialAdView(), interstitial);
                        receiver.schedule(this, INTERSTITIAL_DURATION);
                        return;
                    }

                    case STATE_INTERSTITIAL:
                        // Ends when the timer fires, or when a tap clears the timer and calls in
                        // again.
                        if (activity.getInterstitialAdView() != null && receiver.isScheduled()) {
                            return;
                        }
                        removeView(activity.getInterstitialAdView());
                        currentState = STATE_INTERSTITIAL_DONE;
                        break;

                    case STATE_INTERSTITIAL_DONE:
                        // Onboarding shows only when it is enabled and not yet finished; otherwise
                        // it is passed over.
                        if (OnBoardingConfig.isEnabled() && !isOnBoardingFinished()) {
                            currentState = STATE_ONBOARDING;
                            activity.inflateOnBoardingView();
                            return;
                        }
                        currentState = STATE_ONBOARDING_DONE;
                        break;

                    case STATE_ONBOARDING:
                        // The onboarding ends when it says so (its finished flag).
                        if (!isOnBoardingFinished()) {
                            // Nothing in State calls processNextState again for this step.
                            return;
                        }
                        currentState = STATE_ONBOARDING_DONE;
                        break;

                    case STATE_ONBOARDING_DONE:
                        // Set before the callback, so any later call reaches the default case and
                        // stops.
                        currentState = STATE_ALL_PROCESSED;
                        activity.onAllStateProcessed();
                        return;

                    default:
                        // STATE_ALL_PROCESSED and any unknown value stop here.
                        return;
                }
            }
        }

        /**
         * Shows the ad's image; a tap opens its link and ends the interstitial.
         */
        private void showInterstitial(View view, final Ad ad) {
            ((ImageView) view.findViewById(R.id.interstitial_ad_image)).setImageDrawable(ad.getImage(view.getContext()));
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The timer is cleared first, so it neither fires later nor makes the
                    // interstitial step wait, and the following processNextState removes the ad
                    // view.
                    receiver.clearReceiver();
                    ad.open(v.getContext());
                    processNextState();
                }
            });
        }

        private boolean isOnBoardingFinished() {
            // Reads the flag from GOUtils.SHARED_PREFS; it is false until something sets it.
            return ((Context) activity).getSharedPreferences(GOUtils.SHARED_PREFS, Context.MODE_PRIVATE)
                    .getBoolean(GOUtils.getOnBoardingIsFinishedKey(), false);
        }

        private static void removeView(View view) {
            // Does nothing for a null view or one that is not attached to a ViewGroup.
            if (view != null && view.getParent() instanceof ViewGroup) {
                ((ViewGroup) view.getParent()).removeView(view);
            }
        }
    }

    /**
     * Receives the end of a timed step (the splash screen) and moves the state on. Cleared when
     * the activity goes, so that it holds no activity.
     */
    class StateReceiver {
        /**
         * Main-looper handler, so the callbacks run on the UI thread where the views are changed.
         */
        private final Handler handler = new Handler(Looper.getMainLooper());
        private Runnable pending;

        void schedule(final State state, long delay) {
            clearReceiver();
            pending = new Runnable() {
                @Override
                public void run() {
                    // Cleared before the call, so isScheduled is false and the waiting step moves
                    // on.
                    pending = null;
                    state.processNextState();
                }
            };
            handler.postDelayed(pending, delay);
        }

        boolean isScheduled() {
            return pending != null;
        }

        /**
         * Removes the pending callback so the handler no longer holds it or the State it captures.
         */
        public void clearReceiver() {
            if (pending != null) {
                handler.removeCallbacks(pending);
                pending = null;
            }
        }
    }
}
