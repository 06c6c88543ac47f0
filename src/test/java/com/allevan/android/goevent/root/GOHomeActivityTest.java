/*
 * Tests the interstitial ad that MainMobileActivity may show between the splash screen and the
 * home feature. Each test marks onboarding finished, optionally installs a pubs.xml holding one
 * interstitial through TestPubs, starts the activity and advances the main looper past the
 * two-second splash. The home fragment stays inactive while the interstitial view is attached and
 * becomes active once it is removed, either after its display time or on a tap that opens its
 * link.
 */
package com.allevan.android.goevent.root;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.ImageView;

import com.allevan.android.goevent.R;
import com.allevan.android.goevent.goframework.GOFragment;
import com.allevan.android.goevent.goframework.sqlite.GOSQLiteProviderReset;
import com.allevan.android.goevent.goframework.util.GOUtils;
import com.allevan.android.goevent.modules.ads.TestPubs;
import com.allevan.android.goevent.root.mobile.MainMobileActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GOHomeActivityTest {

    private MainMobileActivity activity;

    @Before
    public void setUp() throws Exception {
        // A fresh database and finished onboarding leave only the ad between the splash and the
        // home.
        GOSQLiteProviderReset.reset();
        RuntimeEnvironment.getApplication().getSharedPreferences(GOUtils.SHARED_PREFS, Context.MODE_PRIVATE).edit()
                .putBoolean(GOUtils.getOnBoardingIsFinishedKey(), true).commit();
    }

    /** Starts the app, with the interstitial of a pubs.xml of the test's own when withAd. */
    private void start(boolean withAd) throws Exception {
        // Installed before the activity is built so that start-up finds it.
        if (withAd)
            TestPubs.install(RuntimeEnvironment.getApplication(), "<pub id=\"3\" type=\"interstitial\" image=\"ad.png\" link=\"https://ads.example/3\"/>");
        activity = Robolectric.buildActivity(MainMobileActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        // the splash screen's time is up
        wait(2);
    }

    /**
     * This overloads Object.wait(long); an int argument picks this static method, so no monitor is
     * taken and only looper time advances.
     */
    private static void wait(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private GOFragment home() {
        return (GOFragment) activity.getFragmentManager().findFragmentById(R.id.fragment);
    }

    @Test
    public void theInterstitialShowsAfterTheSplashScreenThenGivesWayToTheHome() throws Exception {
        start(true);
        assertNotNull(activity.getInterstitialAdView().getParent());
        assertNotNull(((ImageView) activity.getInterstitialAdView().findViewById(R.id.interstitial_ad_image)).getDrawable());
        assertFalse(home().isFragmentActive());

        // Three more seconds, five in all from start, are enough for the interstitial to be
        // removed on its own.
        wait(3);
        assertNull(activity.getInterstitialAdView().getParent());
        assertTrue(home().isFragmentActive());
    }

    @Test
    public void aTapOnTheInterstitialOpensItsLinkAndGoesOn() throws Exception {
        start(true);
        // A tap must both open the pub's link and remove the ad at once, with no looper time
        // passing.
        activity.getInterstitialAdView().performClick();

        assertEquals(Uri.parse("https://ads.example/3"), shadowOf(activity).getNextStartedActivity().getData());
        assertNull(activity.getInterstitialAdView().getParent());
        assertTrue(home().isFragmentActive());
    }

    @Test
    public void theBundledPubsShowNoInterstitial() throws Exception {
        start(false);
        // With only the bundled pubs no interstitial view is created, so the getter returns null
        // rather than a detached view.
        assertNull(activity.getInterstitialAdView());
        assertTrue(home().isFragmentActive());
    }
}
