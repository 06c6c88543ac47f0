/*
 * Drives the on-boarding flow of MainMobileActivity under Robolectric: a location step, then a
 * Facebook step, then the home screen. setUp resets the SQLite provider, the map manager and the
 * Facebook state, so each test starts from the first-launch flow the assertions expect. Helpers
 * start the activity and advance the main looper, find the current step fragment in the
 * onboarding_view container, tap its action button, and drain the intents of started services.
 * Logins are scripted through LoginManager.allowNextLogIn; a login tap without it is expected to
 * fail.
 */
package com.allevan.android.goevent.modules.base.onboarding;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.CheckBox;

import com.allevan.android.goevent.R;
import com.allevan.android.goevent.goframework.facebook.GOFacebook;
import com.allevan.android.goevent.goframework.facebook.GOFacebookReset;
import com.allevan.android.goevent.goframework.manager.GOAccountManager;
import com.allevan.android.goevent.goframework.manager.map.GOMapManagerReset;
import com.allevan.android.goevent.goframework.sqlite.GOSQLiteProviderReset;
import com.allevan.android.goevent.modules.base.favorites.FavoritesSyncService;
import com.allevan.android.goevent.modules.base.onboarding.fragments.FacebookOnboardingStepFragment;
import com.allevan.android.goevent.modules.base.onboarding.fragments.LocationOnBoardingStepFragment;
import com.allevan.android.goevent.modules.base.onboarding.fragments.OnBoardingStepFragment;
import com.allevan.android.goevent.root.mobile.MainMobileActivity;
import com.facebook.login.LoginManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GOOnBoardingViewTest {

    private Application context;

    @Before
    public void setUp() throws Exception {
        GOSQLiteProviderReset.reset();
        GOMapManagerReset.reset();
        GOFacebookReset.reset();
        context = RuntimeEnvironment.getApplication();
    }

    private static MainMobileActivity start() {
        // setup() takes the activity through create, start and resume; the two idle seconds then
        // let work posted to the main looper with a delay run before the test looks at the screen.
        MainMobileActivity activity = Robolectric.buildActivity(MainMobileActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        waitSeconds(2);
        return activity;
    }

    private static void waitSeconds(int seconds) {
        // idleFor moves the paused main looper's clock forward and runs the tasks due within that
        // time, without any real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private static OnBoardingStepFragment page(MainMobileActivity activity) {
        return (OnBoardingStepFragment) activity.getSupportFragmentManager().findFragmentById(R.id.onboarding_view);
    }

    private static void click(OnBoardingStepFragment page) {
        page.getActionButton().performClick();
        // Runs the tasks the click posted, so the next step is already in place when the call
        // returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static boolean isOnBoardingShown(MainMobileActivity activity) {
        // The onboarding view is gone from the window once the flow has ended.
        return activity.getWindow().getDecorView().findViewById(R.id.onboarding_view) != null;
    }

    private List<String> startedServices() {
        List<String> names = new ArrayList<>();
        // getNextStartedService removes each intent it returns, so a later call sees only services
        // started after this one.
        for (Intent intent; (intent = shadowOf(context).getNextStartedService()) != null; ) {
            names.add(intent.getComponent().getClassName());
        }
        return names;
    }

    private MainMobileActivity startOnTheFacebookStep() {
        // With the location permission already granted, the first page is the Facebook step, as
        // the assertion checks.
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        MainMobileActivity activity = start();
        assertTrue(page(activity) instanceof FacebookOnboardingStepFragment);
        return activity;
    }

    @Test
    public void firstStartShowsLocationThenFacebookThenHomeAndSecondStartSkipsIt() {
        MainMobileActivity activity = start();
        assertTrue(page(activity) instanceof LocationOnBoardingStepFragment);

        // The location box is checked: the button asks for the permission, the answer moves on.
        click(page(activity));
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, request.requestedPermissions[0]);
        // Both entries of the answer are denials; even a denied permission moves the flow on to
        // the Facebook step.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(page(activity) instanceof FacebookOnboardingStepFragment);

        // Without the connect box the Facebook step goes on with no login.
        ((CheckBox) page(activity).getView().findViewById(R.id.check)).setChecked(false);
        click(page(activity));
        assertFalse(isOnBoardingShown(activity));
        assertFalse(GOFacebook.from(context).isConnected());

        // A second, new activity shows no onboarding, because the finished flow was remembered.
        assertFalse(isOnBoardingShown(start()));
    }

    @Test
    public void uncheckedLocationBoxGoesOnWithoutAsking() {
        MainMobileActivity activity = start();
        ((CheckBox) page(activity).getView().findViewById(R.id.check)).setChecked(false);
        click(page(activity));
        // An unchecked box means no permission request is made at all.
        assertNull(shadowOf(activity).getLastRequestedPermission());
        assertTrue(page(activity) instanceof FacebookOnboardingStepFragment);
    }

    @Test
    public void allowedLoginConnectsTurnsSharingOnAndGoesOn() {
        MainMobileActivity activity = startOnTheFacebookStep();
        // Makes the next login succeed as user 42.
        LoginManager.getInstance().allowNextLogIn("42");
        click(page(activity));

        assertTrue(GOFacebook.from(context).isConnected());
        assertTrue(GOAccountManager.from(context).isFavoriteSharingEnabled());
        // A successful login with sharing turned on starts FavoritesSyncService.
        assertTrue(startedServices().contains(FavoritesSyncService.class.getName()));
        assertFalse(isOnBoardingShown(activity));
    }

    @Test
    public void refusedLoginStaysOnTheStep() {
        MainMobileActivity activity = startOnTheFacebookStep();
        // No allowNextLogIn here, so the login is refused and the page stays put.
        click(page(activity));

        assertFalse(GOFacebook.from(context).isConnected());
        assertFalse(GOAccountManager.from(context).isFavoriteSharingEnabled());
        assertTrue(page(activity) instanceof FacebookOnboardingStepFragment);
    }

    @Test
    public void disconnectingClearsTheSession() {
        MainMobileActivity activity = startOnTheFacebookStep();
        LoginManager.getInstance().allowNextLogIn("42");
        click(page(activity));

        // Disconnecting also turns favourite sharing off and forgets the user info, as the checks
        // below show.
        GOFacebook.from(context).disconnect(context);
        assertFalse(GOFacebook.from(context).isConnected());
        assertFalse(GOAccountManager.from(context).isFavoriteSharingEnabled());
        assertTrue(GOFacebook.from(context).isFacebookUserInfoUnknown(context));
    }
}
