/*
 * Filters a list by leaving out objects that carry certain tags and by limiting the tags offered
 * to a chosen set; a null or empty array switches off its part.
 */
package com.allevan.android.goevent.goframework.tag.filtered;

import android.content.Context;

import com.allevan.android.goevent.goframework.tag.AbstractScheduleTagFormatter;

import java.util.List;

/**
 * A list's tag filter offering the tags of filterIds (every tag of the listed objects when none),
 * on a list without the objects that carry a tag of excludeIds.
 */
public class ListFilteredTagFormatter extends AbstractScheduleTagFormatter {
    private final int[] filterIds;
    private final int[] excludeIds;

    public ListFilteredTagFormatter(Context context, OnTagFormatterListener listener, int[] filterIds, int scheduleType, int titleTextId) {
        this(context, listener, filterIds, null, scheduleType, titleTextId);
    }

    public ListFilteredTagFormatter(Context context, OnTagFormatterListener listener, int[] filterIds, int[] excludeIds, int scheduleType, int titleTextId) {
        super(context, listener, scheduleType, titleTextId);
        this.filterIds = filterIds;
        this.excludeIds = excludeIds;
    }

    @Override
    protected void appendObjectConditions(String idColumn, StringBuilder request, List<String> args) {
        if (hasIds(excludeIds)) {
            // Example: excludeIds {2} on VENUE writes "NOT Venues._id IN (SELECT object_id FROM
            // VenuesTags WHERE tag_id IN (?))" with the value 2.
            request.append("NOT ");
            appendTaggedWith(idColumn, excludeIds, request, args);
        }
    }

    @Override
    protected void appendTagConditions(StringBuilder request, List<String> args) {
        if (hasIds(filterIds))
            appendTagIdCondition(false, filterIds, request, args);
        // Excluded ids are also left out of the tags offered. For example, filterIds {1, 2} with
        // excludeIds {2} gives " AND VenuesTags.tag_id IN (?, ?) AND VenuesTags.tag_id NOT IN
        // (?)", which offers only tag 1.
        if (hasIds(excludeIds))
            appendTagIdCondition(true, excludeIds, request, args);
    }
}
