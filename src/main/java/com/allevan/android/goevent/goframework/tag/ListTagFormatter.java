/*
 * Lets a list's loader and its cell rendering share one tag filter: the loader asks for the
 * condition text and its values, and each row asks for its colour.
 */
package com.allevan.android.goevent.goframework.tag;

import android.content.Context;
import android.database.Cursor;

/**
 * Writes the condition that a list's query puts in place of ##TAG_FILTER##, and gives each row
 * the colour of its tag.
 */
public interface ListTagFormatter {

    /**
     * Appends the bare condition (no WHERE or AND), nothing when the list is not filtered. Its
     * values are written as '?', given by getRequestArguments in the same order.
     */
    void appendRequestExpression(StringBuilder request);

    String[] getRequestArguments();

    /**
     * @return the colour of the tag of the cursor's current row (read from its Tags column), 0
     * when it has none
     */
    int getTagColorForCurrentItem(Context context, Cursor cursor);
}
