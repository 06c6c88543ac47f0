/*
 * Adds no code to the filtered formatter. The DateTagFormatter method is met by the public
 * appendRequestExpression(String, StringBuilder, List) it inherits, so the days query is narrowed
 * by the same object and picked-tag conditions as the list.
 */
package com.allevan.android.goevent.goframework.tag.filtered;

import android.content.Context;

import com.allevan.android.goevent.goframework.tag.DateTagFormatter;

/**
 * The filtered tag formatter of the show lists, which also narrows their days.
 */
public class DateFilteredTagFormatter extends ListFilteredTagFormatter implements DateTagFormatter {

    public DateFilteredTagFormatter(Context context, OnTagFormatterListener listener, int[] filterIds, int scheduleType, int titleTextId) {
        super(context, listener, filterIds, scheduleType, titleTextId);
    }

    public DateFilteredTagFormatter(Context context, OnTagFormatterListener listener, int[] filterIds, int[] excludeIds, int scheduleType, int titleTextId) {
        super(context, listener, filterIds, excludeIds, scheduleType, titleTextId);
    }
}
