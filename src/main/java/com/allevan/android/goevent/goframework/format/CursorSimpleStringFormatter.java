/*
 * Appends one column's text, read through GCCursor; CursorCombinedFormatter wraps plain column
 * names in this class.
 */
package com.allevan.android.goevent.goframework.format;

import android.content.Context;
import android.database.Cursor;

import com.allevan.android.goevent.gcframework.sqlite.GCCursor;

/**
 * The text of one column.
 */
public class CursorSimpleStringFormatter implements CursorFormatter {
    private final String column;

    public CursorSimpleStringFormatter(String column) {
        this.column = column;
    }

    @Override
    public StringBuilder set(Context context, StringBuilder builder, Cursor cursor) {
        final String value = GCCursor.getString(cursor, column);
        // A null value appends nothing, which lets CursorCombinedFormatter drop the part.
        if (value != null)
            builder.append(value);
        return builder;
    }
}
