/*
 * Builds one line, such as "Concert - Main stage", from several formatters that each read the same
 * cursor row. A part that appends nothing has its separator removed, so empty columns leave no
 * doubled or trailing " - ".
 */
package com.allevan.android.goevent.goframework.format;

import android.content.Context;
import android.database.Cursor;

/**
 * The texts of several parts, each a CursorFormatter or a column name, joined by " - ". A part
 * with no text is left out.
 */
public class CursorCombinedFormatter implements CursorFormatter {
    private static final String SEPARATOR = " - ";

    private final CursorFormatter[] parts;

    /**
     * A part that is not a CursorFormatter must be a String column name, or the cast throws
     * ClassCastException.
     */
    public CursorCombinedFormatter(Object... parts) {
        this.parts = new CursorFormatter[parts.length];
        for (int i = 0; i < parts.length; i++)
            this.parts[i] = parts[i] instanceof CursorFormatter ? (CursorFormatter) parts[i] : new CursorSimpleStringFormatter((String) parts[i]);
    }

    @Override
    public StringBuilder set(Context context, StringBuilder builder, Cursor cursor) {
        // Text already in the builder before this call is not counted, so the first part gets no
        // leading separator.
        final int start = builder.length();
        for (CursorFormatter part : parts) {
            final int before = builder.length();
            if (before > start)
                builder.append(SEPARATOR);
            final int textStart = builder.length();
            part.set(context, builder, cursor);
            // Rolls back to before the separator: with the parts "Concert", an empty place and
            // "Hall", the result is "Concert - Hall".
            if (builder.length() == textStart)
                builder.setLength(before);
        }
        return builder;
    }
}
