/*
 * Tests reminders end to end through Robolectric's alarm and notification shadows. Before each
 * test, setUp resets the database and inserts artist 1 with show 10 at 20:00 on 2030-06-14.
 * Starring the artist schedules one alarm, and firing it and idling the main looper posts the
 * notification. The tests then change settings and check that the alarm is replaced or removed, or
 * that firing it posts nothing.
 */
package com.allevan.android.goevent.goframework.manager;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import com.allevan.android.goevent.derivation.FeatureHelper;
import com.allevan.android.goevent.gcframework.sqlite.GCSQLiteUtils;
import com.allevan.android.goevent.goframework.GODetailsIntent;
import com.allevan.android.goevent.goframework.sqlite.GOSQLiteProvider;
import com.allevan.android.goevent.goframework.sqlite.GOSQLiteProviderReset;
import com.allevan.android.goevent.goframework.util.GOUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GOAlertManagerTest {

    /**
     * START is parsed by the same GCSQLiteUtils the app uses, so the expected alarm times share
     * the app's time zone; MINUTE is 60,000 ms.
     */
    private static final long START = GCSQLiteUtils.datetimeFromSQLiteDate("2030-06-14 20:00:00").getTime(), MINUTE = 60000;

    private Application app;
    private ShadowAlarmManager alarms;
    private ShadowNotificationManager notifications;

    @Before
    public void setUp() throws Exception {
        GOSQLiteProviderReset.reset();
        app = RuntimeEnvironment.getApplication();
        // object_id 1 ties show 10 to artist 1, the one every test stars.
        GOSQLiteProvider.getInstance(app).getDatabase().execSQL("INSERT INTO Artists (_id, title) VALUES (1, 'Alpha')");
        GOSQLiteProvider.getInstance(app).getDatabase().execSQL("INSERT INTO Shows (_id, object_type, object_id, date_start, time_start) VALUES (10, 2, 1, '2030-06-14', '20:00:00')");
        alarms = shadowOf(app.getSystemService(AlarmManager.class));
        notifications = shadowOf(app.getSystemService(NotificationManager.class));
    }

    /**
     * Asserts that exactly one alarm is scheduled and returns its trigger time, so a changed
     * setting must replace the alarm rather than add one.
     */
    private long onlyAlarm() {
        assertEquals(1, alarms.getScheduledAlarms().size());
        return alarms.getScheduledAlarms().get(0).triggerAtTime;
    }

    @Test
    public void aFavouriteShowsAlarmComesAtItsStartLessTheChosenTimeAndPostsItsReminder() {
        // Starring alone schedules the alarm; with the default setting it comes at 20:00 less 15
        // minutes, 19:45.
        GOFavoriteManager.from(app).setFavorite(GOUtils.BaseType.ARTIST, 1, true);
        assertEquals(START - 15 * MINUTE, onlyAlarm());
        // Index 4 moves that same single alarm to 19:00, an hour before the show.
        GOAlertManager.from(app).setAlertTimeBeforeIndex(4);
        assertEquals(START - 60 * MINUTE, onlyAlarm());

        // fireAlarm sends the alarm's PendingIntent, and the idle lets the main looper handle it
        // and post the notification.
        alarms.fireAlarm(alarms.getScheduledAlarms().get(0));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, notifications.size());
        final Notification notification = notifications.getAllNotifications().get(0);
        // The title is the artist's name, and the text is the show's start in the format
        // GCDateUtilsTest checks.
        assertEquals("Alpha", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Fri 14 June, 20:00", notification.extras.getString(Notification.EXTRA_TEXT));
        // Tapping opens the artist's details: the fragment arguments carry id 1, the artist's, not
        // the show's 10.
        assertEquals(1, shadowOf(notification.contentIntent).getSavedIntent().getBundleExtra(FeatureHelper.EXTRA_FRAGMENT_ARGS).getInt(GODetailsIntent.EXTRA_ID));
    }

    @Test
    public void aFiredRemindersChannelCarriesTheSoundAndVibrationSettings() {
        // The settings are read back from the channel of the posted notification, not from the
        // notification itself.
        app.getSharedPreferences(GOUtils.SHARED_PREFS, Context.MODE_PRIVATE).edit()
                .putBoolean(GOUtils.getNotificationSound(), false).putBoolean(GOUtils.getNotificationVibration(), true).commit();
        GOFavoriteManager.from(app).setFavorite(GOUtils.BaseType.ARTIST, 1, true);
        alarms.fireAlarm(alarms.getScheduledAlarms().get(0));
        shadowOf(Looper.getMainLooper()).idle();
        final NotificationChannel channel = app.getSystemService(NotificationManager.class)
                .getNotificationChannel(notifications.getAllNotifications().get(0).getChannelId());
        // With sound switched off, the channel has no sound URI.
        assertNull(channel.getSound());
        assertTrue(channel.shouldVibrate());
    }

    @Test
    public void noReminderWhenRemindersOrNotificationsAreOffOrTheStarIsRemoved() {
        GOFavoriteManager.from(app).setFavorite(GOUtils.BaseType.ARTIST, 1, true);
        // Index 0 removes the alarm, and index 2 brings it back.
        GOAlertManager.from(app).setAlertTimeBeforeIndex(0);
        assertEquals(0, alarms.getScheduledAlarms().size());
        GOAlertManager.from(app).setAlertTimeBeforeIndex(2);
        onlyAlarm();

        // Turning notifications off keeps the scheduled alarm, but firing it then posts nothing.
        app.getSharedPreferences(GOUtils.SHARED_PREFS, Context.MODE_PRIVATE).edit().putBoolean(GOUtils.getNotification(), false).commit();
        alarms.fireAlarm(alarms.getScheduledAlarms().get(0));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, notifications.size());

        // Starring again and then unstarring leaves no alarm behind.
        GOFavoriteManager.from(app).setFavorite(GOUtils.BaseType.ARTIST, 1, true);
        GOFavoriteManager.from(app).setFavorite(GOUtils.BaseType.ARTIST, 1, false);
        assertEquals(0, alarms.getScheduledAlarms().size());
    }
}
