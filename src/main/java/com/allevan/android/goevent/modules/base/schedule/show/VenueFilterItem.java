/*
 * Immutable pairing of a venue id with its title for the filter picker.
 */
package com.allevan.android.goevent.modules.base.schedule.show;

import com.allevan.android.goevent.goframework.filter.GOFilterPickerItem;

/**
 * A venue offered by the show list's venue filter.
 */
public class VenueFilterItem implements GOFilterPickerItem {
    private final int venueId;
    private final String title;

    public VenueFilterItem(int venueId, String title) {
        this.venueId = venueId;
        this.title = title;
    }

    /**
     * Used by ShowsFullListProvider to build its venue condition.
     */
    public int getVenueId() {
        return venueId;
    }

    @Override
    public String getText() {
        return title;
    }

    /**
     * Returns 0 for every venue.
     */
    @Override
    public int getColor() {
        return 0;
    }
}
