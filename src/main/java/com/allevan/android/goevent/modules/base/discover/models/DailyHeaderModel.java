/*
 * Holds the text of one day-header row of the discover grid.
 */
package com.allevan.android.goevent.modules.base.discover.models;

import com.allevan.android.goevent.modules.base.discover.DiscoverAdapter;

/**
 * The header of a day's shows.
 */
public class DailyHeaderModel extends Model {
    public String text;

    /**
     * Maps this header to its own view type in DiscoverAdapter.
     */
    @Override
    public int getModelType() {
        return DiscoverAdapter.DAILY_HEADER_TYPE;
    }
}
