/*
 * Walks a cursor once to find the first row whose value a subclass prefers, and caches that
 * position for later calls. The caller's cursor position is saved before the walk and restored
 * after it.
 */
package com.allevan.android.goevent.goframework.list;

import android.database.Cursor;

/**
 * Finds the row a list should scroll to when its data is shown, by walking the cursor once.
 *
 * @param <T> the type of the value read from each row
 */
public abstract class SmartIndexFinder<T> {
    /** No row matched. */
    public static final int NOT_FOUND = -1;
    /** The cursor had no row. */
    public static final int EMPTY = -2;

    protected final Cursor cursor;
    /**
     * Null until the first call. After that the cached answer is returned even if the cursor's
     * data changes, so new data needs a new finder.
     */
    private Integer preferredPosition;

    public SmartIndexFinder(Cursor cursor) {
        this.cursor = cursor;
    }

    /**
     * @return the value of the cursor's current row
     */
    protected abstract T getValue(Cursor cursor);

    /**
     * @return whether a row with this value is the one to scroll to
     */
    protected abstract boolean isPreferred(T value);

    /**
     * @return the position of the first preferred row, NOT_FOUND or EMPTY. The cursor is left on
     * the row it was on.
     */
    public int getPreferredPosition() {
        if (preferredPosition == null) {
            final int position = cursor.getPosition();
            // An empty cursor starts at EMPTY, which stops the loop before it runs.
            int found = cursor.getCount() == 0 ? EMPTY : NOT_FOUND;
            // Position -1 is before the first row, so moveToNext begins at row 0.
            cursor.moveToPosition(-1);
            // Stops at the first preferred row; later rows are not read.
            while (found == NOT_FOUND && cursor.moveToNext()) {
                if (isPreferred(getValue(cursor)))
                    found = cursor.getPosition();
            }
            cursor.moveToPosition(position);
            preferredPosition = found;
        }
        return preferredPosition;
    }
}
