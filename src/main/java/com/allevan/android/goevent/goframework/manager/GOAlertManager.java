package com.allevan.android.goevent.goframework.manager;

import android.content.Context;
import android.content.SharedPreferences;

import com.allevan.android.goevent.goframework.util.GOUtils;
import com.allevan.android.goevent.goframework.util.Time;
import com.allevan.android.goevent.root.GoeventApplication;

/**
 * The reminders of favourite shows: whether they are on and how long before a show they come.
 */
public class GOAlertManager {

    /** The time before a show, in milliseconds, when the user chose none: 15 minutes. */
    private static final long DEFAULT_ALERT_TIME_BEFORE = 15 * 60 * 1000L;
    /** The times the user can choose between, in milliseconds before a show; -1 is no reminder. */
    private static final long[] ALERT_TIME_CHOICES = { -1L, 5 * Time.GD_MINUTE, DEFAULT_ALERT_TIME_BEFORE, 30 * Time.GD_MINUTE, Time.GD_HOUR };

    private final Context context;

    private GOAlertManager(Context context) {
        this.context = context;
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
        long timeBefore = getAlertTimeBefore();
        for (int i = 0; i < ALERT_TIME_CHOICES.length; i++) {
            if (ALERT_TIME_CHOICES[i] == timeBefore) {
                return i;
            }
        }
        return 0;
    }

    public void setAlertTimeBeforeIndex(int index) {
        getPrefs().edit().putLong(GOUtils.getAlertTimeKey(), ALERT_TIME_CHOICES[index]).apply();
    }

    /**
     * @return the texts of the choices, in their order.
     */
    public static CharSequence[] getStringAlertTimeBeforeStrings(Context context) {
        CharSequence[] strings = new CharSequence[ALERT_TIME_CHOICES.length];
        for (int i = 0; i < strings.length; i++) {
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
            int minutes = (int) (timeBefore / Time.GD_MINUTE);
            return texts.getStringQuantity(20013, minutes, minutes);
        }
        int hours = (int) (timeBefore / Time.GD_HOUR);
        return texts.getStringQuantity(20014, hours, hours);
    }
}
