/*
 * Exposes the key/value rows of the app configuration request as strings, booleans and ints, read
 * once through GODatabaseCache and re-read after flush. On top of that, getCurrentPeriod tells
 * whether now is before, during or after the festival days set by the general_date_start and
 * general_date_end values.
 */
package com.allevan.android.goevent.goframework.manager;

import android.content.Context;

import com.allevan.android.goevent.Requests;
import com.allevan.android.goevent.derivation.Constants;
import com.allevan.android.goevent.gcframework.sqlite.GCSQLiteUtils;
import com.allevan.android.goevent.gcframework.util.GCDateUtils;
import com.allevan.android.goevent.root.GoeventApplication;

import java.util.Date;
import java.util.HashMap;

/**
 * The values of the AppConfiguration table of the current language's database, read once and
 * kept until flushed. A boolean is on for "true" in any letter case.
 */
public class GOConfigManager implements GOManager {

    private final Context context;
    private final GODatabaseCache<HashMap<String, String>> values = new GODatabaseCache<>(Requests.CONFIG_REQUEST, cursor -> {
        final HashMap<String, String> values = new HashMap<>();
        while (cursor.moveToNext()) {
            // Column 0 is the key and column 1 the value. For a duplicate key, the last row wins.
            values.put(cursor.getString(0), cursor.getString(1));
        }
        return values;
    });

    public static GOConfigManager from(final Context context) {
        return GoeventApplication.getManager(context, GOConfigManager.class, GOConfigManager::new);
    }

    private GOConfigManager(final Context context) {
        this.context = context;
    }

    /**
     * @return the value, or null when the key is missing
     */
    public String getString(final String key) {
        return this.values.get(this.context).get(key);
    }

    public boolean getBoolean(final String key) {
        // A missing key gives null, which parseBoolean reads as false.
        return Boolean.parseBoolean(getString(key));
    }

    /**
     * @return the value, or 0 when it is missing or not a number
     */
    public int getInt(final String key) {
        try {
            // A missing key passes null, which also throws NumberFormatException and so also gives
            // 0.
            return Integer.parseInt(getString(key));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * The period of the festival days general_date_start to general_date_end (both 'yyyy-MM-dd',
     * the end day included) that now falls in, with the first day moved by startDayOffset days
     * and the last day by endDayOffset days. For example (-1, 0) counts the eve of the first day
     * as During. Without both dates it is Before.
     */
    public Constants.GOSchedulePeriod getCurrentPeriod(final int startDayOffset, final int endDayOffset) {
        final Date start = GCSQLiteUtils.dateFromSQLiteDate(getString("general_date_start"));
        final Date end = GCSQLiteUtils.dateFromSQLiteDate(getString("general_date_end"));
        final Date now = new Date();
        // The start day moved by startDayOffset is the first moment counted as During.
        if (start == null || end == null || now.before(GCDateUtils.dateByAddingDays(start, startDayOffset))) {
            return Constants.GOSchedulePeriod.Before;
        }
        // One day is added to the shifted end so the whole last day counts. With an offset of 0,
        // During lasts until the end day plus one, and After begins there.
        if (now.before(GCDateUtils.dateByAddingDays(end, endDayOffset + 1))) {
            return Constants.GOSchedulePeriod.During;
        }
        return Constants.GOSchedulePeriod.After;
    }

    /**
     * @return the period of the festival days themselves, as now falls in them
     */
    public Constants.GOSchedulePeriod getGoliveAwareCurrentPeriod() {
        return getCurrentPeriod(0, 0);
    }

    @Override
    public void flush(final Context context) {
        this.values.flush();
    }
}
