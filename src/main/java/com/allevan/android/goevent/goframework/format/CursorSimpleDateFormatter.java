/*
 * Reads a date or a time from one column through GCCursor and appends it formatted by GCDateUtils.
 * It can serve as a part of CursorCombinedFormatter or as a section header.
 */
package com.allevan.android.goevent.goframework.format;

import android.content.Context;
import android.database.Cursor;

import com.allevan.android.goevent.gcframework.sqlite.GCCursor;
import com.allevan.android.goevent.gcframework.util.GCDateUtils;

import java.util.Date;

/**
 * A date or time column written in one of the app's date formats.
 */
public class CursorSimpleDateFormatter implements CursorFormatter {
    /** The column holds a day, 'yyyy-MM-dd'. */
    public static final int MODE_DATE = 0;
    /** The column holds a time of day, 'HH:mm:ss'. */
    public static final int MODE_TIME = 1;

    private final String column;
    private final GCDateUtils.DateFormat format;
    /**
     * Any value other than MODE_TIME reads the column as a date.
     */
    private final int mode;

    public CursorSimpleDateFormatter(String column, GCDateUtils.DateFormat format, int mode) {
        this.column = column;
        this.format = format;
        this.mode = mode;
    }

    @Override
    public StringBuilder set(Context context, StringBuilder builder, Cursor cursor) {
        final Date date = mode == MODE_TIME ? GCCursor.getTime(cursor, column) : GCCursor.getDate(cursor, column);
        // A column that GCCursor cannot read as a date gives null. Nothing is appended then, so a
        // combined formatter drops this part and its separator.
        final String text = date != null ? GCDateUtils.formatDate(context, format, date) : null;
        if (text != null)
            builder.append(text);
        return builder;
    }
}
