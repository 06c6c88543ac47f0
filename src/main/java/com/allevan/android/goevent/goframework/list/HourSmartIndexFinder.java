/*
 * Picks the first event not yet started in a list sorted by start time. Each row's start is built
 * from its date and time columns and compared with a fixed moment.
 */
package com.allevan.android.goevent.goframework.list;

import android.database.Cursor;

import com.allevan.android.goevent.gcframework.sqlite.GCCursor;

import java.util.Date;

/**
 * Finds the first row that starts at or after a moment, from a date and a time column.
 */
public class HourSmartIndexFinder extends SmartIndexFinder<Date> {
    private final String dateColumn;
    private final String timeColumn;
    /**
     * Fixed when the finder is built, and the base class caches the answer, so the passing of time
     * changes nothing afterwards.
     */
    private final Date now;

    public HourSmartIndexFinder(Cursor cursor, String dateColumn, String timeColumn, Date now) {
        super(cursor);
        this.dateColumn = dateColumn;
        this.timeColumn = timeColumn;
        this.now = now;
    }

    /**
     * @return the row's start, null when it has no date or no time
     */
    @Override
    protected Date getValue(Cursor cursor) {
        return GCCursor.getDatetime(cursor, dateColumn, timeColumn);
    }

    @Override
    protected boolean isPreferred(Date start) {
        // A start at exactly now counts: with now at 20:00 and starts 18:00, 20:00 and 21:30, the
        // answer is position 1. Rows without a start are never chosen.
        return start != null && !start.before(now);
    }
}
