/*
 * Builds the SQL listing every ShowsExtended row held at one venue, together with that venue's
 * title, subtitle and coordinates. The base AdDataProvider runs the query and reports the result
 * to the listener. The column aliases are the keys the list fragment reads, such as Title,
 * ObjectId, Latitude and VenueTitle.
 */
package com.allevan.android.goevent.modules.base.schedule.venue;

import android.app.Activity;

import com.allevan.android.goevent.goframework.provider.AdDataProvider;
import com.allevan.android.goevent.goframework.provider.DataProvider;

import java.util.Locale;

public class VenueScheduleListProvider extends AdDataProvider {
    /**
     * Fixed at construction, so showing another venue requires a new provider.
     */
    private int venueId;

    public VenueScheduleListProvider(Activity activity, DataProvider.DataProviderListener listener, int venueId) {
        super(activity, listener);
        this.venueId = venueId;
    }
    
    @Override
    protected boolean getTagFormatterInWhereCondition() {
        // Returns true, which pairs with the ##TAG_FILTER## marker placed right after the WHERE
        // conditions in getRequest.
        return true;
    }

    @Override
    public String getRequest() {
        // Locale.US keeps the digits of %1$d ASCII; venueId 7 yields WHERE Venues._id = 7.
        // NbObjects counts all Shows at the venue, whatever tag filter is applied. Rows are
        // ordered by date, start time, end time, and then title using localized collation.
        return String.format(Locale.US,
                "SELECT " +
                        "ShowsExtended.object_type                       AS ObjectType, " +
                        "ShowsExtended.object_id                         AS ObjectId, " +
                        "ShowsExtended.object_title                             AS Title, " +
                        "ShowsExtended.object_subtitle                          AS Subtitle, " +
                        "ShowsExtended.object_photo_suffix AS PhotoSuffix, " +
                        "Venues.title                            AS VenueTitle, " +
                        "Venues.subtitle                         AS VenueSubtitle, " +
                        "Venues.gps_latitude                     AS Latitude, " +
                        "Venues.gps_longitude                    AS Longitude, " +
                        "ShowsExtended._id                               AS Id, " +
                        "ShowsExtended.ref_date                          AS ShowDateStart, " +
                        "ShowsExtended.time_start                        AS ShowTimeStart, " +
                        "ShowsExtended.date_end                          AS ShowDateEnd, " +
                        "ShowsExtended.time_end                          AS ShowTimeEnd, " +
                        "ShowsExtended.tags                              AS Tags, " +
                        "1                                               AS TagType, " +
                        "(SELECT COUNT(Shows._id) FROM Shows WHERE Venues._id = Shows.venue_id) AS NbObjects " +
                        "FROM Venues, ShowsExtended " +
                        "WHERE Venues._id = %1$d " +
                        "AND ShowsExtended.venue_id = Venues._id " +
                        "##TAG_FILTER## " +
                        "ORDER BY ShowsExtended.ref_date, " +
                            "ShowsExtended.date_start, " +
                            "ShowsExtended.time_start, " +
                            "ShowsExtended.time_end, " +
                            "ShowsExtended.object_title COLLATE LOCALIZED ASC",
            venueId
        );
    }

    @Override
    public int getLoaderId() {
        return 8;
    }

    @Override
    public int getDefaultObjectType() {
        return -1;
    }

}
