/*
 * Robolectric tests of the settings screen. Each test resets the database provider and clears the
 * user session. open() builds SettingsActivity from the settings feature intent and takes its
 * fragment. It also drops services the application started on launch, so getNextStartedService
 * later returns only what the test triggered. Tests change preferences with setValue and
 * setChecked, then check what the managers and shared preferences read back. The notifications
 * test runs a local HTTP server on the port of the goevent.server system property and runs the
 * registration service by hand.
 */
package com.allevan.android.goevent.modules.base.settings;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceGroup;

import com.allevan.android.goevent.R;
import com.allevan.android.goevent.derivation.FeatureHelper;
import com.allevan.android.goevent.goframework.gcm.GOGCMRegistrationService;
import com.allevan.android.goevent.goframework.manager.GOAlertManager;
import com.allevan.android.goevent.goframework.manager.GOMetricsManager;
import com.allevan.android.goevent.goframework.manager.GOTextManager;
import com.allevan.android.goevent.goframework.sqlite.GOSQLiteProvider;
import com.allevan.android.goevent.goframework.sqlite.GOSQLiteProviderReset;
import com.allevan.android.goevent.goframework.util.GOUserSession;
import com.allevan.android.goevent.goframework.util.GOUtils;
import com.allevan.android.goevent.goframework.util.GOWebServiceUtils;
import com.allevan.android.goevent.root.mobile.MainMobileActivity;
import com.google.android.gcm.GCMRegistrar;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsListFragmentTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private SettingsActivity activity;
    private SettingsListFragment fragment;

    @Before
    public void setUp() throws Exception {
        GOSQLiteProviderReset.reset();
        GOUserSession.clear();
    }

    /**
     * Must run before pref(), which reads the fragment set here.
     */
    private void open() {
        activity = Robolectric.buildActivity(SettingsActivity.class,
                FeatureHelper.getIntentForFeature(app, FeatureHelper.FEATURE_SETTINGS)).setup().get();
        fragment = (SettingsListFragment) activity.getFragmentManager().findFragmentById(R.id.fragment);
        // the update the application started is not this test's
        shadowOf(app).clearStartedServices();
    }

    /**
     * Unchecked cast to whatever type the caller assigns to. It returns null when no preference
     * has that key, which the account assertions rely on.
     */
    private <T extends Preference> T pref(int key) {
        return (T) fragment.findPreference(app.getString(key));
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void opensFromTheLeftMenuWithItsCategoriesAndCloses() {
        // Onboarding is marked finished in the app's shared preferences before MainMobileActivity
        // is built. Idling for two seconds lets delayed main-looper work run before the menu is
        // used.
        app.getSharedPreferences(GOUtils.SHARED_PREFS, Context.MODE_PRIVATE).edit()
                .putBoolean(GOUtils.getOnBoardingIsFinishedKey(), true).commit();
        MainMobileActivity main = Robolectric.buildActivity(MainMobileActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        main.onLeftMenuFeatureSelected(FeatureHelper.FEATURE_SETTINGS);
        // Selecting the feature only records an intent, so the settings activity is built from it
        // by hand.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());

        activity = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        fragment = (SettingsListFragment) activity.getFragmentManager().findFragmentById(R.id.fragment);
        assertEquals("Language", pref(R.string.pref_cat_language).getTitle());
        assertEquals("English", pref(R.string.pref_language).getTitle());
        assertEquals("Sound", pref(R.string.pref_cat_sound).getTitle());
        assertEquals("Reminder", pref(R.string.pref_favorites_reminder).getTitle());
        assertEquals("Notifications", pref(R.string.pref_cat_notif).getTitle());
        assertEquals("Privacy policy", pref(R.string.pref_privacy_policy).getTitle());
        // not signed in to Deezer, Facebook or Spotify: no account rows
        assertNull(pref(R.string.pref_cat_account));

        // The home item must be handled and must finish the activity.
        assertTrue(shadowOf(activity).clickMenuItem(android.R.id.home));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void choosingTheSecondLanguageRestartsTheMainActivityInIt() {
        open();
        ListPreference language = pref(R.string.pref_language);
        assertTrue(language.isEnabled());
        // Value "1" picks the second language. The change restarts MainMobileActivity with
        // EXTRA_LANGUAGE_CHANGED and finishes settings.
        language.setValue("1");

        Intent restart = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainMobileActivity.class.getName(), restart.getComponent().getClassName());
        assertTrue(restart.getBooleanExtra(MainMobileActivity.EXTRA_LANGUAGE_CHANGED, false));
        assertTrue(activity.isFinishing());
        // The text manager now answers in the new language.
        assertEquals("Sprache", GOTextManager.from(app).getString(104900));
        // The database provider now opens the file for that language.
        assertTrue(GOSQLiteProvider.getInstance(app).getDatabase().getPath().endsWith("goevent_1_3.db"));
    }

    @Test
    public void theReminderChoiceIsStoredAndShownInItsSummary() {
        open();
        ListPreference reminder = pref(R.string.pref_favorites_reminder);
        // The summary shows the current choice: 15 minutes before the show by default.
        assertEquals("15 minutes before the show", reminder.getSummary());

        reminder.setValue("4");
        // Value "4" maps to one hour, that is 60 × 60 × 1000 = 3,600,000 ms.
        assertEquals(60 * 60 * 1000L, GOAlertManager.from(app).getAlertTimeBefore());
        assertEquals("1 hour before the show", reminder.getSummary());

        reminder.setValue("0");
        // Value "0" maps to -1, shown as "No reminder".
        assertEquals(-1L, GOAlertManager.from(app).getAlertTimeBefore());
        assertEquals("No reminder", reminder.getSummary());
    }

    @Test
    public void theTogglesSwitchWhatTheAppReads() {
        open();
        ((CheckBoxPreference) pref(R.string.pref_metrics)).setChecked(false);
        assertFalse(GOMetricsManager.from(app).isMetricsEnabled());
        ((CheckBoxPreference) pref(R.string.pref_sound)).setChecked(false);
        ((CheckBoxPreference) pref(R.string.pref_notification_vibration)).setChecked(false);
        // The lookups default to true, so assertFalse proves false was actually written.
        assertFalse(app.getSharedPreferences(GOUtils.SHARED_PREFS, Context.MODE_PRIVATE).getBoolean(GOUtils.getSound(), true));
        assertFalse(app.getSharedPreferences(GOUtils.SHARED_PREFS, Context.MODE_PRIVATE).getBoolean(GOUtils.getNotificationVibration(), true));
    }

    @Test
    public void aDeezerSessionShowsItsRowWhichSignsOut() {
        // A stored Deezer string is enough for open() to show the account category and the Deezer
        // row.
        app.getSharedPreferences(GOUtils.SHARED_PREFS, Context.MODE_PRIVATE).edit().putString(GOUtils.getDeezer(), "token").commit();
        open();
        Preference deezer = pref(R.string.pref_deezer);
        assertEquals("Deezer account", deezer.getTitle());

        // The click signs out, and the account category is gone afterwards.
        deezer.getOnPreferenceClickListener().onPreferenceClick(deezer);
        assertFalse(GOUserSession.from(app).getGCDeezer().isSessionValid());
        assertNull(pref(R.string.pref_cat_account));
    }

    @Test
    public void notificationsOnRegistersWithThePushServerAndOffUnregisters() throws Exception {
        // Each request is recorded as the base URL, the path without its leading slash, "?" and
        // the request body. This lets assertions compare it to a push path plus the form body.
        List<String> posts = new ArrayList<>();
        URL base = new URL(System.getProperty("goevent.server"));
        // Bound on loopback at the configured server's port, so requests the app sends to that
        // server arrive here.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", base.getPort()), 0);
        server.createContext("/", exchange -> {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = exchange.getRequestBody()) {
                in.transferTo(body);
            }
            posts.add(base + exchange.getRequestURI().getPath().substring(1) + "?" + body);
            // A length of -1 sends a 200 with no body.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        try {
            open();
            CheckBoxPreference notification = pref(R.string.pref_notification);
            notification.setChecked(true);
            // While registering, the preference shows a pending summary and is disabled.
            assertEquals("Turning notifications on…", notification.getSummary());
            assertFalse(notification.isEnabled());
            idle();
            // The registration id posted must be the one the registrar then holds.
            runTheStartedService();
            String regId = GCMRegistrar.getRegistrationId(app);
            assertEquals(GOWebServiceUtils.PUSH_API_REGISTER_PATH + "?registration_id=" + regId, posts.get(0));
            assertEquals("Notifications are on", notification.getSummary());
            assertTrue(notification.isEnabled() && notification.isChecked());

            // Unchecking starts the service again, which posts the same id to the unregister path.
            // It then clears the registrar's id and turns alerts off.
            notification.setChecked(false);
            runTheStartedService();
            assertEquals(GOWebServiceUtils.PUSH_API_UNREGISTER_PATH + "?registration_id=" + regId, posts.get(1));
            assertEquals("", GCMRegistrar.getRegistrationId(app));
            assertEquals("Notifications are off", notification.getSummary());
            assertFalse(GOAlertManager.from(app).areAlertsEnabled());
        } finally {
            // Stopped even when an assertion fails, so the port is free for the next test.
            server.stop(0);
        }
    }

    /** Runs the registration service as Android would after the app asked for it. */
    private void runTheStartedService() throws InterruptedException {
        // Takes the next started service and checks it is the registration service. It creates and
        // starts the service with startId 1. It then polls every 10 ms, up to 1000 times (about
        // ten seconds), until the service stops itself. A timeout does not fail here; the caller's
        // assertions do. The final idle delivers main-looper callbacks the service posted.
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(GOGCMRegistrationService.class.getName(), intent.getComponent().getClassName());
        GOGCMRegistrationService service = Robolectric.buildService(GOGCMRegistrationService.class, intent).create().startCommand(0, 1).get();
        for (int i = 0; i < 1000 && !shadowOf(service).isStoppedBySelf(); i++) {
            Thread.sleep(10);
        }
        idle();
    }
}
