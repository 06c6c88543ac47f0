/*
 * Separates what decides a section from what its header shows: the key column's text is compared
 * row to row, while the formatter may read other columns.
 */
package com.allevan.android.goevent.goframework.list;

import android.content.Context;
import android.database.Cursor;

import com.allevan.android.goevent.gcframework.sqlite.GCCursor;
import com.allevan.android.goevent.goframework.format.CursorFormatter;

/**
 * Sections by the value of a key column; the header is written by a formatter.
 */
public class FormatterHeaderChecker extends HeaderChecker<String> {
    private final String keyColumn;
    private final CursorFormatter formatter;

    public FormatterHeaderChecker(Cursor cursor, String keyColumn, CursorFormatter formatter) {
        super(cursor);
        this.keyColumn = keyColumn;
        this.formatter = formatter;
    }

    @Override
    protected String getKey(Cursor cursor) {
        // GCCursor may give null; HeaderChecker treats two null keys as the same section.
        return GCCursor.getString(cursor, keyColumn);
    }

    @Override
    public StringBuilder computeHeader(Context context, Cursor cursor, StringBuilder builder) {
        // Appends to the caller's builder, so a formatter that writes nothing leaves the header
        // empty.
        return formatter.set(context, builder, cursor);
    }
}
