/*
 * Builds a row's start-end label from a GODatabaseHashMap instead of a cursor, passing five of its
 * values to GCDateUtils.formatWith.
 */
package com.allevan.android.goevent.goframework.format;

import android.content.Context;

import com.allevan.android.goevent.gcframework.util.GCDateUtils;
import com.allevan.android.goevent.goframework.model.GODatabaseHashMap;

/**
 * The start-end label of a row (GCDateUtils.formatWith), from the keys of its start date, start
 * time, end date, end time and reference day, in that order. The day is left out when the start
 * falls on the reference day.
 */
public class HashMapWashingDateFormatter {
    /**
     * Read by index 0 to 4, so the array needs at least five keys; any further ones are ignored.
     */
    private final String[] keys;

    public HashMapWashingDateFormatter(String[] keys) {
        this.keys = keys;
    }

    /**
     * Appends the label, nothing when the row has no start date.
     */
    public StringBuilder append(Context context, StringBuilder builder, GODatabaseHashMap item) {
        final String text = GCDateUtils.formatWith(context, item.getDate(keys[0]), item.getTime(keys[1]),
                item.getDate(keys[2]), item.getTime(keys[3]), item.getDate(keys[4]));
        // When formatWith gives null the builder is returned unchanged, so callers can append
        // without checking.
        return text != null ? builder.append(text) : builder;
    }
}
