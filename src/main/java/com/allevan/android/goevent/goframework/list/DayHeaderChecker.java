/*
 * Compares rows by the raw 'yyyy-MM-dd' string, so all rows of one day share a section. The header
 * is written by CursorSimpleDateFormatter in date mode, on that same column.
 */
package com.allevan.android.goevent.goframework.list;

import android.database.Cursor;

import com.allevan.android.goevent.gcframework.util.GCDateUtils;
import com.allevan.android.goevent.goframework.format.CursorSimpleDateFormatter;

/**
 * Sections by the day of a 'yyyy-MM-dd' column; the header is that day in the given format.
 */
public class DayHeaderChecker extends FormatterHeaderChecker {

    public DayHeaderChecker(Cursor cursor, String dateColumn, GCDateUtils.DateFormat format) {
        super(cursor, dateColumn, new CursorSimpleDateFormatter(dateColumn, format, CursorSimpleDateFormatter.MODE_DATE));
    }
}
