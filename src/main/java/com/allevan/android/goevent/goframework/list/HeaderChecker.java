/*
 * Base for the list's section logic: subclasses supply the row key and the header text.
 * isHeaderNecessary compares the keys of neighbouring rows by moving the shared cursor one row
 * back and then returning it. Keys "A", "A", "B" give headers at rows 0 and 2.
 */
package com.allevan.android.goevent.goframework.list;

import android.content.Context;
import android.database.Cursor;

/**
 * Decides whether the cursor's current row starts a new section of a list, by comparing the key
 * of the row with the key of the row before it, and builds the section's header text.
 *
 * @param <T> the type of the key read from a row
 */
public abstract class HeaderChecker<T> {
    protected final Cursor cursor;

    public HeaderChecker(Cursor cursor) {
        this.cursor = cursor;
    }

    /**
     * @return the section key of the cursor's current row
     */
    protected abstract T getKey(Cursor cursor);

    public abstract StringBuilder computeHeader(Context context, Cursor cursor, StringBuilder builder);

    /**
     * The first row always starts a section; another row starts one when its key differs from the
     * key of the row before it. The cursor is left on the row it was on.
     */
    public boolean isHeaderNecessary() {
        final int position = cursor.getPosition();
        // Covers the first row and a cursor still before the first row.
        if (position <= 0)
            return true;

        final T current = getKey(cursor);
        // Reading the previous key needs the cursor itself, so the cursor is moved back to its own
        // row right after.
        cursor.moveToPosition(position - 1);
        final T previous = getKey(cursor);
        cursor.moveToPosition(position);

        // Null keys count as equal to each other; a null after a non-null key, or the reverse,
        // starts a section.
        return current == null ? previous != null : !current.equals(previous);
    }
}
