/*
 * Reads typed values from the current row of a cursor by column name. The schedule database's date
 * and time texts are turned into Date objects through GCSQLiteUtils.
 */
package com.allevan.android.goevent.gcframework.sqlite;

import android.database.Cursor;

import com.allevan.android.goevent.gcframework.util.GCDateUtils;

import java.util.Date;

/**
 * Reads a column of the cursor's current row by name. A column the cursor lacks reads as 0 or
 * null.
 */
public final class GCCursor {

    private GCCursor() {}

    public static int getInt(final Cursor cursor, final String column) {
        // getColumnIndex gives -1 for a column the cursor does not have, and the check turns that
        // into the default instead of an exception.
        final int index = cursor.getColumnIndex(column);
        return index >= 0 ? cursor.getInt(index) : 0;
    }

    public static String getString(final Cursor cursor, final String column) {
        final int index = cursor.getColumnIndex(column);
        return index >= 0 ? cursor.getString(index) : null;
    }

    /**
     * @return the date of a 'yyyy-MM-dd' column, or null
     */
    public static Date getDate(final Cursor cursor, final String column) {
        return GCSQLiteUtils.dateFromSQLiteDate(getString(cursor, column));
    }

    /**
     * @return the time of day of a 'HH:mm:ss' column, or null
     */
    public static Date getTime(final Cursor cursor, final String column) {
        return GCSQLiteUtils.timeFromSQLiteDate(getString(cursor, column));
    }

    /**
     * @return the moment of a day column and a time-of-day column, or null when one is missing
     */
    public static Date getDatetime(final Cursor cursor, final String dateColumn, final String timeColumn) {
        final Date date = getDate(cursor, dateColumn);
        final Date time = getTime(cursor, timeColumn);
        // A day column whose text parses and a time column such as '18:30:00' are joined by
        // GCDateUtils into one moment. If either is null or malformed, the whole result is null.
        return date != null && time != null ? GCDateUtils.datetimeWithDateAndTime(date, time) : null;
    }
}
