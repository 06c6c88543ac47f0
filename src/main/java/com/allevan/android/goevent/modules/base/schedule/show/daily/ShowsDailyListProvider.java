/*
 * Builds the SQL for the single-day show list by joining ShowsExtended with Venues and keeping
 * only rows whose ref_date equals the selected date. The ##TAG_FILTER## and ##SORT_ORDER##
 * placeholders are left in the text for the AdDataProvider base to fill in. Loading is blocked
 * until setSelectedDate has been given a non-null date.
 */
package com.allevan.android.goevent.modules.base.schedule.show.daily;

import android.app.Activity;

import com.allevan.android.goevent.gcframework.sqlite.GCSQLiteUtils;
import com.allevan.android.goevent.goframework.provider.AdDataProvider;
import com.allevan.android.goevent.goframework.provider.DataProvider;

import java.util.Date;
import java.util.Locale;

public class ShowsDailyListProvider extends AdDataProvider
{
    //data
    private Date selectedDate;

    //Constructors

    @SuppressWarnings("unchecked")
    public ShowsDailyListProvider(Activity context, DataProvider.DataProviderListener listener)
    {
        super(context, listener);
    }

    //Setters

    public void setSelectedDate(Date date)
    {
        selectedDate = date;
    }

    //DataProvider methods

    @Override
    public String getRequest()
    {
        // The date is formatted by GCSQLiteUtils and wrapped in SQLite's date(), so ref_date is
        // compared as a date value, and Locale.US keeps the digits unaffected by the device
        // locale.
        String dateCondition = String.format(
                Locale.US,
                "AND ShowsExtended.ref_date = date('%1$s')",
                GCSQLiteUtils.sqliteDateString(selectedDate));

        // The fragments' sort strings end with a comma, so when they are placed at ##SORT_ORDER##
        // they come before the final title ordering, for example "…ShowsExtended.time_start,
        // ShowsExtended.object_title COLLATE LOCALIZED ASC".
        return String.format(
                Locale.US,
                "SELECT ShowsExtended._id               AS Id, ShowsExtended.object_type       AS ObjectType, ShowsExtended.object_id         AS ObjectId, ShowsExtended.object_title             AS Title, ShowsExtended.object_photo_suffix AS PhotoSuffix, Venues._id                      AS VenueId, Venues.title                    AS VenueTitle, ShowsExtended.date_start        AS ShowDateStart, ShowsExtended.time_start        AS ShowTimeStart, ShowsExtended.date_end          AS ShowDateEnd, ShowsExtended.time_end          AS ShowTimeEnd, ShowsExtended.ref_date          AS RefDate, ShowsExtended.tags              AS Tags FROM Venues, ShowsExtended WHERE ShowsExtended.venue_id = Venues._id %1$s ##TAG_FILTER## ORDER BY ##SORT_ORDER## ShowsExtended.object_title COLLATE LOCALIZED ASC",
                dateCondition);
    }

    @Override
    public int getLoaderId()
    {
        return 7;
    }

    @Override
    public int getDefaultObjectType()
    {
        return -1;
    }

    //DataProvider implementation methods

    @Override
    protected boolean getTagFormatterInWhereCondition()
    {
        return true;
    }

    @Override
    protected boolean loaderInfoIsValid()
    {
        // Without a date the WHERE clause cannot be built, so the base checks only count once a
        // date exists.
        return selectedDate != null && super.loaderInfoIsValid();
    }
}
