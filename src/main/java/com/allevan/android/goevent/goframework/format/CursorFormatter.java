package com.allevan.android.goevent.goframework.format;

import android.content.Context;
import android.database.Cursor;

/**
 * Writes a text made from the cursor's current row.
 */
public interface CursorFormatter {

    /**
     * Appends the text of the current row, nothing when it has none.
     *
     * @return the builder
     */
    StringBuilder set(Context context, StringBuilder builder, Cursor cursor);
}
