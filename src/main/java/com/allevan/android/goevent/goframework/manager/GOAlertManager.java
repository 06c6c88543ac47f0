/*
 * Keeps one wake-up alarm per upcoming favourite show, set the chosen time before the show starts,
 * and keeps the user's reminder settings. Whenever the favourites, the chosen time or the schedule
 * change, refreshAlarms runs. It first cancels every alarm listed in the notification preferences.
 * It then queries the favourite shows and sets a new alarm for each one whose reminder time is
 * still ahead, writing the list back. The "notification" and alert-time keys of the shared
 * preferences hold the settings that the UI reads through the choice index and text helpers.
 */
package com.allevan.android.goevent.goframework.manager;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;

import com.allevan.android.goevent.Requests;
import com.allevan.android.goevent.derivation.Config_Android;
import com.allevan.android.goevent.derivation.Constants;
import com.allevan.android.goevent.gcframework.sqlite.GCCursor;
import com.allevan.android.goevent.gcframework.sqlite.GCSQLiteUtils;
import com.allevan.android.goevent.goframework.receiver.AlertReceiver;
import com.allevan.android.goevent.goframework.sqlite.GOSQLiteProvider;
import com.allevan.android.goevent.goframework.util.GOUtils;
import com.allevan.android.goevent.goframework.util.Time;
import com.allevan.android.goevent.root.GoeventApplication;

import java.util.Date;
import java.util.Locale;

/**
 * The reminders of favourite shows: whether they are on and how long before a show they come,
 * and an alarm to AlertReceiver for each favourite show, set again when the favourites, the
 * chosen time or the schedule change. The "notifications" preferences keep the show ids that
 * have an alarm, so that those alarms can be cancelled.
 */
public class GOAlertManager implements GOManager, GOFavoriteManager.FavoriteListener {

    /**
     * Each show id is appended to this prefix to form the intent's data URI, which is what tells
     * one show's alarm apart from another's.
     */
    private static final String ALERT_URI = "content://com.allevan.android.hamburgcruisedays.schedule/shows/";

    /** The time before a show, in milliseconds, when the user chose none: 15 minutes. */
    private static final long DEFAULT_ALERT_TIME_BEFORE = 15 * Time.GD_MINUTE;
    /** The times the user can choose between, in milliseconds before a show; -1 is no reminder. */
    private static final long[] ALERT_TIME_CHOICES = { -1L, 5 * Time.GD_MINUTE, DEFAULT_ALERT_TIME_BEFORE, 30 * Time.GD_MINUTE, Time.GD_HOUR };

    private final Context context;

    private GOAlertManager(Context context) {
        this.context = context;
        // The manager registers itself as a favourites listener as soon as it is built, so
        // favourite changes reschedule alarms only once an instance exists.
        GOFavoriteManager.from(context).addFavoriteListener(this);
    }

    public static GOAlertManager from(Context context) {
        return GoeventApplication.getManager(context, GOAlertManager.class, GOAlertManager::new);
    }

    private SharedPreferences getPrefs() {
        return context.getSharedPreferences(GOUtils.SHARED_PREFS, Context.MODE_PRIVATE);
    }

    /**
     * @return whether the user keeps notifications on.
     */
    public boolean areAlertsEnabled() {
        // The setting defaults to true, so reminders are on until the user turns them off.
        return getPrefs().getBoolean(GOUtils.getNotification(), true);
    }

    /**
     * @return the time before a show when its reminder comes, in milliseconds; -1 when the user
     * wants no reminder.
     */
    public long getAlertTimeBefore() {
        return getPrefs().getLong(GOUtils.getAlertTimeKey(), DEFAULT_ALERT_TIME_BEFORE);
    }

    /**
     * @return the index of the chosen time in the choices, 0 when it is none of them.
     */
    public int getAlertTimeChoiceIndex() {
        // Matching is exact. A stored value outside the list, such as 10 minutes, falls through
        // and gives 0, the "no reminder" entry, while getAlertTimeBefore still returns 10 minutes.
        long timeBefore = getAlertTimeBefore();
        for (int i = 0; i < ALERT_TIME_CHOICES.length; i++) {
            if (ALERT_TIME_CHOICES[i] == timeBefore) {
                return i;
            }
        }
        return 0;
    }

    public void setAlertTimeBeforeIndex(int index) {
        // The index must be between 0 and 4, or the array access throws. apply() updates the
        // in-memory preferences at once, so the refreshAlarms call that follows already reads the
        // new time.
        getPrefs().edit().putLong(GOUtils.getAlertTimeKey(), ALERT_TIME_CHOICES[index]).apply();
        refreshAlarms();
    }

    @Override
    public void onFavoriteChanged(boolean added) {
        refreshAlarms();
    }

    /**
     * The schedule changed: the alarms follow the shows' new times.
     */
    @Override
    public void flush(Context context) {
        refreshAlarms();
    }

    /**
     * Cancels the alarms set before, then sets one for each favourite show whose start less the
     * chosen time is still to come; none when the user wants no reminder.
     */
    public synchronized void refreshAlarms() {
        // The method is synchronized so that two refreshes cannot interleave their cancel and set
        // steps on the same shows.
        final AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        final SharedPreferences alarms = context.getSharedPreferences(GOUtils.NOTIFICATION_PREFS, Context.MODE_PRIVATE);
        for (String showId : alarms.getAll().keySet()) {
            // The PendingIntent rebuilt here has the same component, data URI and request code as
            // the one used when the alarm was set, so cancel matches it.
            alarmManager.cancel(getAlarmIntent(showId));
        }
        // The old list is cleared now but written only by apply() after the loop. The preferences
        // therefore end up holding exactly the alarms set in this pass.
        final SharedPreferences.Editor editor = alarms.edit().clear();
        final long timeBefore = getAlertTimeBefore();
        // With -1 no query runs and the cursor is null, so the loop and close are skipped. The
        // result is that every alarm is cancelled and the list is left empty.
        final Cursor cursor = timeBefore == -1L ? null : GCSQLiteUtils.rawQuery(GOSQLiteProvider.getInstance(context).getDatabase(), getFavoriteShowsRequest());
        while (cursor != null && cursor.moveToNext()) {
            final Date start = GCCursor.getDatetime(cursor, "DateStart", "TimeStart");
            // For example, a show starting at 20:00 with a 15-minute choice gets an alarm at
            // 19:45, but only if 19:45 is still in the future. A row with no start date or time is
            // skipped.
            if (start != null && start.getTime() - timeBefore > System.currentTimeMillis()) {
                final String showId = GCCursor.getString(cursor, "FavId");
                // RTC_WAKEUP fires at wall-clock time even when the device is asleep. Two rows
                // with the same FavId map to equal PendingIntents, so the later row replaces the
                // earlier alarm and its time.
                alarmManager.set(AlarmManager.RTC_WAKEUP, start.getTime() - timeBefore, getAlarmIntent(showId));
                editor.putLong(showId, start.getTime() - timeBefore);
            }
        }
        if (cursor != null) {
            cursor.close();
        }
        editor.apply();
    }

    /**
     * @return the shows of the favourites (FavId, DateStart, TimeStart): in show mode the favourite
     * shows and performances, otherwise the shows of the favourite events and artists
     */
    private String getFavoriteShowsRequest() {
        final GOFavoriteManager favorites = GOFavoriteManager.from(context);
        if (Config_Android.Features.Favorite.MODE == Constants.FavoriteMode.Show) {
            // The order of the arguments must match the placeholders of the request string.
            // Locale.US keeps formatted numbers in ASCII digits whatever the device language.
            return String.format(Locale.US, Requests.FAVORITE_REMINDER_RETROCOMPATIBLE_REFRESH, GOUtils.BaseType.PERFORMANCE,
                    favorites.getFavoriteIds(GOUtils.BaseType.PERFORMANCE), favorites.getFavoriteIds(GOUtils.BaseType.SHOW));
        }
        return String.format(Locale.US, Requests.FAVORITE_REMINDER_REFRESH, GOUtils.BaseType.EVENT, GOUtils.BaseType.ARTIST,
                favorites.getFavoriteIds(GOUtils.BaseType.EVENT), favorites.getFavoriteIds(GOUtils.BaseType.ARTIST));
    }

    private PendingIntent getAlarmIntent(String showId) {
        final Intent intent = new Intent(context, AlertReceiver.class).setData(Uri.parse(ALERT_URI + showId));
        // All alarms share request code 0 and differ only by data URI. FLAG_UPDATE_CURRENT reuses
        // a matching PendingIntent and refreshes its extras.
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * @return the texts of the choices, in their order.
     */
    public static CharSequence[] getStringAlertTimeBeforeStrings(Context context) {
        CharSequence[] strings = new CharSequence[ALERT_TIME_CHOICES.length];
        for (int i = 0; i < strings.length; i++) {
            // The texts follow the order of ALERT_TIME_CHOICES, so the index a list dialog returns
            // can go straight to setAlertTimeBeforeIndex.
            strings[i] = getStringAlertTimeBefore(context, ALERT_TIME_CHOICES[i]);
        }
        return strings;
    }

    /**
     * @return the time as text, e.g. "15 minutes" or "1 hour", or the "no reminder" text for -1.
     */
    public static String getStringAlertTimeBefore(Context context, long timeBefore) {
        GOTextManager texts = GOTextManager.from(context);
        if (timeBefore == -1L) {
            return texts.getString(51804);
        }
        if (timeBefore < Time.GD_HOUR) {
            // Whole minutes are used: 30 minutes gives 30, which fills the quantity text.
            int minutes = (int) (timeBefore / Time.GD_MINUTE);
            return texts.getStringQuantity(20013, minutes, minutes);
        }
        // Integer division truncates, so one hour gives 1 and 90 minutes would also give 1.
        int hours = (int) (timeBefore / Time.GD_HOUR);
        return texts.getStringQuantity(20014, hours, hours);
    }
}
