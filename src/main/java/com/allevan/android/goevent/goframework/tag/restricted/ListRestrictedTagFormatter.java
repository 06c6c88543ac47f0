/*
 * Limits a list to objects carrying a tag of restrictedIds and offers only those tags; with null
 * or empty ids, neither the list nor the tags offered are narrowed.
 */
package com.allevan.android.goevent.goframework.tag.restricted;

import android.content.Context;

import com.allevan.android.goevent.goframework.tag.AbstractScheduleTagFormatter;

import java.util.List;

/**
 * A list's tag filter on a list restricted to the objects that carry a tag of restrictedIds,
 * offering those tags only.
 */
public class ListRestrictedTagFormatter extends AbstractScheduleTagFormatter {
    private final int[] restrictedIds;

    public ListRestrictedTagFormatter(Context context, OnTagFormatterListener listener, int[] restrictedIds, int scheduleType, int titleTextId) {
        super(context, listener, scheduleType, titleTextId);
        this.restrictedIds = restrictedIds;
    }

    @Override
    protected void appendObjectConditions(String idColumn, StringBuilder request, List<String> args) {
        // The same ids select both the objects and, below, the tags offered, so each offered tag
        // is one that the restriction matches.
        if (hasIds(restrictedIds))
            appendTaggedWith(idColumn, restrictedIds, request, args);
    }

    @Override
    protected void appendTagConditions(StringBuilder request, List<String> args) {
        if (hasIds(restrictedIds))
            appendTagIdCondition(false, restrictedIds, request, args);
    }
}
