/*
 * Runs raw queries that report failure as null, and converts between Date objects and the
 * database's date and time texts. Every conversion makes its own SimpleDateFormat, which is not
 * thread-safe, so concurrent callers never share a formatter.
 */
package com.allevan.android.goevent.gcframework.sqlite;

import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Queries and the date and time texts of the schedule database: 'yyyy-MM-dd', 'HH:mm:ss' and
 * 'yyyy-MM-dd HH:mm:ss' (the output of DATETIME()), in the device's time zone.
 */
public final class GCSQLiteUtils {

    private static final String tag = GCSQLiteUtils.class.getSimpleName();

    private static final String DATE_FORMAT = "yyyy-MM-dd";
    private static final String TIME_FORMAT = "HH:mm:ss";
    private static final String DATETIME_FORMAT = DATE_FORMAT + " " + TIME_FORMAT;

    private GCSQLiteUtils() {}

    /**
     * @return the cursor, or null when the statement fails
     */
    public static Cursor rawQuery(final SQLiteDatabase database, final String sql) {
        try {
            // No selection arguments are bound, so the SQL must be complete as given.
            return database.rawQuery(sql, null);
        } catch (SQLException e) {
            Log.e(tag, "Query failed: " + sql, e);
            return null;
        }
    }

    /**
     * @return the date of a 'yyyy-MM-dd' text, or null for null or other text
     */
    public static Date dateFromSQLiteDate(final String date) {
        return parse(DATE_FORMAT, date);
    }

    /**
     * @return the time of day of a 'HH:mm:ss' text on 1 January 1970, or null
     */
    public static Date timeFromSQLiteDate(final String time) {
        return parse(TIME_FORMAT, time);
    }

    /**
     * @return the date and time of a 'yyyy-MM-dd HH:mm:ss' text, or null
     */
    public static Date datetimeFromSQLiteDate(final String datetime) {
        return parse(DATETIME_FORMAT, datetime);
    }

    public static String sqliteDateString(final Date date) {
        // Locale.US keeps the digits ASCII whatever the device's language.
        return new SimpleDateFormat(DATE_FORMAT, Locale.US).format(date);
    }

    public static String sqliteDatetimeString(final Date date) {
        return new SimpleDateFormat(DATETIME_FORMAT, Locale.US).format(date);
    }

    private static Date parse(final String format, final String text) {
        if (text == null) {
            return null;
        }
        try {
            // parse reads from the start of the text and ignores what follows, so a 'yyyy-MM-dd
            // HH:mm:ss' text read with the date format gives that day at midnight. The default
            // lenient parsing also rolls over out-of-range fields; for example, day 30 of month 02
            // becomes a day in March.
            return new SimpleDateFormat(format, Locale.US).parse(text);
        } catch (ParseException e) {
            return null;
        }
    }
}
