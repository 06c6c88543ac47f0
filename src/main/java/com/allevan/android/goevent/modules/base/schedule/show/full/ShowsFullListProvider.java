/*
 * Builds the shows-list query for AdDataProvider. The venue filter is stored by setVenueFilter and
 * read only when getRequest builds the query, so a new filter applies at the next load.
 */
package com.allevan.android.goevent.modules.base.schedule.show.full;

import android.app.Activity;

import com.allevan.android.goevent.Requests;
import com.allevan.android.goevent.goframework.filter.GOFilterPickerItem;
import com.allevan.android.goevent.goframework.provider.AdDataProvider;
import com.allevan.android.goevent.goframework.provider.DataProvider;
import com.allevan.android.goevent.modules.base.schedule.show.VenueFilterItem;

import java.util.Locale;

/**
 * Loads all the shows, each joined to its venue, of one venue when a venue filter is set.
 */
public class ShowsFullListProvider extends AdDataProvider {
    /**
     * Null, or any item that is not a VenueFilterItem, means all venues.
     */
    private GOFilterPickerItem venue;

    public ShowsFullListProvider(Activity context, DataProvider.DataProviderListener listener) {
        super(context, listener);
    }

    /**
     * @param venue a VenueFilterItem, or null for the shows of every venue
     */
    public void setVenueFilter(GOFilterPickerItem venue) {
        this.venue = venue;
    }

    @Override
    public String getRequest() {
        // Example: a venue with id 3 puts SHOWS_VENUE_FILTER formatted with 3 into SHOWS_LIST;
        // otherwise an empty condition is inserted.
        final String venueCondition = venue instanceof VenueFilterItem
                ? String.format(Locale.US, Requests.SHOWS_VENUE_FILTER, ((VenueFilterItem) venue).getVenueId()) : "";
        return String.format(Locale.US, Requests.SHOWS_LIST, venueCondition);
    }

    @Override
    public int getLoaderId() {
        // Apart from the ids of the other lists' loaders (4 to 8, 268).
        return 9;
    }

    @Override
    public int getDefaultObjectType() {
        // -1: no default object type.
        return -1;
    }

    /**
     * Tells AdDataProvider to put the tag formatter into the where condition.
     */
    @Override
    protected boolean getTagFormatterInWhereCondition() {
        return true;
    }
}
