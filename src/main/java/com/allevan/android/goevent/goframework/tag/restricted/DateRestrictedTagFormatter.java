/*
 * Adds no code to the restricted formatter; its inherited public appendRequestExpression(String,
 * StringBuilder, List) meets DateTagFormatter, narrowing the days to the same objects as the list.
 */
package com.allevan.android.goevent.goframework.tag.restricted;

import android.content.Context;

import com.allevan.android.goevent.goframework.tag.DateTagFormatter;

/**
 * The restricted tag formatter of the show lists, which also narrows their days.
 */
public class DateRestrictedTagFormatter extends ListRestrictedTagFormatter implements DateTagFormatter {

    public DateRestrictedTagFormatter(Context context, OnTagFormatterListener listener, int[] restrictedIds, int scheduleType, int titleTextId) {
        super(context, listener, restrictedIds, scheduleType, titleTextId);
    }
}
