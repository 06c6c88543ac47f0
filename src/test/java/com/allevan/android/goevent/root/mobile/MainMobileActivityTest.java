/*
 * Tests MainMobileActivity's start-up sequence and navigation under Robolectric. setUp resets the
 * database and adds a MobileHomeScreen row dated in the past whose feature_url points at a local
 * page, so the home shows as a WebPageFragment after the two-second splash, unless onboarding has
 * not finished. Further tests open features through the left drawer, check that a recreated
 * activity skips the splash, and send an OTA broadcast to see that a fragment kept below the top
 * of the back stack gets refreshAtferOTA. The ActivityController is kept in a field because
 * recreate() needs it after start().
 */
package com.allevan.android.goevent.root.mobile;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;

import com.allevan.android.goevent.R;
import com.allevan.android.goevent.derivation.FeatureHelper;
import com.allevan.android.goevent.goframework.GOFragment;
import com.allevan.android.goevent.goframework.sqlite.GOSQLiteProvider;
import com.allevan.android.goevent.goframework.sqlite.GOSQLiteProviderReset;
import com.allevan.android.goevent.goframework.util.GOUtils;
import com.allevan.android.goevent.modules.base.web.WebPageFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainMobileActivityTest {

    private static final String PAGE = "http://127.0.0.1/home.html";

    private Context context;
    private ActivityController<MainMobileActivity> controller;

    @Before
    public void setUp() throws Exception {
        GOSQLiteProviderReset.reset();
        context = RuntimeEnvironment.getApplication();
        // The home screen shows a page of the test's own from a date before now.
        GOSQLiteProvider.getInstance(context).getDatabase().execSQL(
                "INSERT INTO MobileHomeScreen (date_start, feature_url) VALUES (?, ?)",
                new Object[]{"2020-01-01", "url/" + Uri.encode(PAGE)});
    }

    private void setOnBoardingFinished() {
        context.getSharedPreferences(GOUtils.SHARED_PREFS, Context.MODE_PRIVATE).edit()
                .putBoolean(GOUtils.getOnBoardingIsFinishedKey(), true).commit();
    }

    private MainMobileActivity start() {
        // setup() runs the activity up to resumed, and the splash is still attached when it
        // returns.
        controller = Robolectric.buildActivity(MainMobileActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        return controller.get();
    }

    private static void wait(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private static GOFragment topFragment(MainMobileActivity activity) {
        return (GOFragment) activity.getFragmentManager().findFragmentById(R.id.fragment);
    }

    @Test
    public void startShowsTheSplashScreenThenTheHomeFeaturesPage() {
        setOnBoardingFinished();
        MainMobileActivity activity = start();
        // The splash view stays attached until two seconds of looper time pass.
        assertNotNull(activity.getSplashscreenView().getParent());

        wait(2);
        assertNull(activity.getSplashscreenView().getParent());
        GOFragment home = topFragment(activity);
        assertTrue(home instanceof WebPageFragment);
        assertTrue(home.isFragmentActive());
        // The WebView loads the decoded page URL from the feature path.
        assertEquals(PAGE, shadowOf((WebView) home.getView()).getLastLoadedUrl());
    }

    @Test
    public void homeWaitsForTheOnBoardingAtFirstStart() {
        MainMobileActivity activity = start();
        wait(2);
        // Without the finished flag the onboarding view is added, and the home fragment stays
        // inactive behind it.
        assertNotNull(activity.getWindow().getDecorView().findViewById(R.id.onboarding_view));
        assertFalse(topFragment(activity).isFragmentActive());

        // Called directly, as the onboarding would call it; it removes the view and activates the
        // home at once.
        activity.onBoardingIsFinished();
        assertNull(activity.getWindow().getDecorView().findViewById(R.id.onboarding_view));
        assertTrue(topFragment(activity).isFragmentActive());
    }

    @Test
    public void aRecreatedActivityKeepsItsFinishedStartUp() {
        setOnBoardingFinished();
        start();
        wait(2);

        // recreate() hands saved state to a new instance, which must not show the splash again and
        // must restore the home fragment.
        MainMobileActivity recreated = controller.recreate().get();
        assertNull(recreated.getSplashscreenView());
        assertTrue(topFragment(recreated) instanceof WebPageFragment);
    }

    /**
     * Opens the left menu and taps the feature's row.
     */
    private void chooseInLeftMenu(MainMobileActivity activity, String feature) {
        activity.showLeftMenu();
        wait(1);
        // The drawer's first child is the menu list, and its row count must match
        // LeftMenuFragment's items.
        ListView menu = (ListView) ((ViewGroup) activity.findViewById(R.id.left_drawer)).getChildAt(0);
        assertEquals(LeftMenuFragment.getItems(context).size(), menu.getCount());
        for (int i = 0; i < menu.getCount(); i++) {
            if (((LeftMenuFragment.Item) menu.getItemAtPosition(i)).feature.equals(feature)) {
                // The position is also passed as the id; wait(1) lets the fragment change and the
                // drawer closing run.
                menu.performItemClick(null, i, i);
                wait(1);
                return;
            }
        }
        throw new AssertionError(feature + " is not in the left menu");
    }

    @Test
    public void leftMenuFeatureReplacesTheHomeAndClosesTheDrawer() {
        setOnBoardingFinished();
        MainMobileActivity activity = start();
        wait(2);
        chooseInLeftMenu(activity, FeatureHelper.FEATURE_EVENTS);

        // The expected class comes from FeatureHelper, so the test follows the feature's own
        // mapping.
        assertEquals(FeatureHelper.getFragmentIntentForFeature(context, FeatureHelper.FEATURE_EVENTS).getFragmentClass(), topFragment(activity).getClass());
        assertFalse(((DrawerLayout) activity.findViewById(R.id.drawer_layout)).isDrawerOpen(Gravity.START));
    }

    @Test
    public void leftMenuFeatureOpensWhenTheHomeFeatureHasNoScreen() {
        // A feature_url of 'none' gives no home fragment at all, and the menu must still open a
        // feature in the empty container.
        GOSQLiteProvider.getInstance(context).getDatabase().execSQL("UPDATE MobileHomeScreen SET feature_url = 'none'");
        setOnBoardingFinished();
        MainMobileActivity activity = start();
        wait(2);
        assertNull(topFragment(activity));
        chooseInLeftMenu(activity, FeatureHelper.FEATURE_EVENTS);

        assertEquals(FeatureHelper.getFragmentIntentForFeature(context, FeatureHelper.FEATURE_EVENTS).getFragmentClass(), topFragment(activity).getClass());
    }

    @Test
    public void leftMenuFeatureWithoutFragmentStartsItsActivity() {
        setOnBoardingFinished();
        MainMobileActivity activity = start();
        wait(2);
        chooseInLeftMenu(activity, FeatureHelper.FEATURE_SETTINGS);

        // Settings has no fragment intent, so the activity starts the feature's own activity and
        // the home stays on top.
        assertNull(FeatureHelper.getFragmentIntentForFeature(context, FeatureHelper.FEATURE_SETTINGS));
        assertEquals(FeatureHelper.getIntentForFeature(context, FeatureHelper.FEATURE_SETTINGS).getComponent(),
                shadowOf(activity).getNextStartedActivity().getComponent());
        assertTrue(topFragment(activity) instanceof WebPageFragment);
    }

    /**
     * Counts refreshAtferOTA calls, so the test can see which fragments the OTA broadcast reached.
     */
    public static class CountingFragment extends GOFragment {
        int refreshes;

        @Override
        public void refreshAtferOTA() {
            refreshes++;
        }
    }

    /**
     * A separate class lets the top of the stack be told apart from the fragment below it.
     */
    public static class OtherCountingFragment extends CountingFragment {
    }

    @Test
    public void updateRefreshesTheFragmentsOfTheBackStack() {
        setOnBoardingFinished();
        MainMobileActivity activity = start();
        wait(2);
        // Pushes a CountingFragment over the home and then an OtherCountingFragment over it,
        // leaving the CountingFragment below the top.
        activity.pushFragment(topFragment(activity), CountingFragment.class, null);
        wait(1);
        CountingFragment below = (CountingFragment) topFragment(activity);
        activity.pushFragment(below, OtherCountingFragment.class, null);
        wait(1);

        // sendBroadcastSync delivers on this thread, so the counts are final when it returns; the
        // broadcast carries OTA type 1.
        LocalBroadcastManager.getInstance(activity).sendBroadcastSync(new Intent("com.allevan.android.goevent.gcframework.action.OTA")
                .putExtra("com.allevan.android.goevent.gcframework.extra.OTA_TYPE", 1));
        // The top is still an OtherCountingFragment, and the fragment below it has been refreshed
        // exactly once.
        assertSame(OtherCountingFragment.class, topFragment(activity).getClass());
        assertEquals(1, below.refreshes);
    }
}
