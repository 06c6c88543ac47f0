package com.allevan.android.goevent.modules.base.discover.models;

/**
 * The header of a day's shows.
 */
public class DailyHeaderModel extends Model {
    public String text;

    @Override
    public int getModelType() {
        return 0;
    }
}
