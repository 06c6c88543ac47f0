/*
 * Lists the shows of a single day from a ShowsDailyListProvider, and re-queries it whenever the
 * picker date or the sort order changes. The provider is created in onCreate and detached in
 * onDestroy. Each date or sort change first stores the date on the provider and then calls run,
 * because the provider's query is built from that date. Sorting by start time is always offered,
 * and sorting by venue, with one header per venue, is added only when the configuration says shows
 * use more than one venue.
 */
package com.allevan.android.goevent.modules.base.schedule.show.daily;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;

import com.allevan.android.goevent.goframework.format.CursorSimpleStringFormatter;
import com.allevan.android.goevent.goframework.list.FormatterHeaderChecker;
import com.allevan.android.goevent.goframework.list.HeaderChecker;
import com.allevan.android.goevent.goframework.list.HourSmartIndexFinder;
import com.allevan.android.goevent.goframework.list.SmartIndexFinder;
import com.allevan.android.goevent.goframework.manager.GOConfigManager;
import com.allevan.android.goevent.goframework.provider.DataProvider;
import com.allevan.android.goevent.goframework.tag.AbstractScheduleTagFormatter;
import com.allevan.android.goevent.goframework.tag.ListTagFormatter;
import com.allevan.android.goevent.goframework.widget.sort.GOSortOrderView;
import com.allevan.android.goevent.modules.base.schedule.show.BaseShowsListFragment;

import java.util.Date;

/**
 * List of the shows of the selected day, could be sorted by hour or venue.
 */
public class ShowsDailyListFragment extends BaseShowsListFragment implements DataProvider.DataProviderListener
{
    // Sort order objects
    private final static GOSortOrderView.GOSortOrderItem venueSortOrder = new GOSortOrderView.GOSortOrderItem(50901, "Venues.sort_order, Venues.title COLLATE LOCALIZED, ShowsExtended.sort_order, ShowsExtended.date_start, ShowsExtended.time_start,", new GOSortOrderView.HeaderCheckerProvider()
    {
        @Override
        public HeaderChecker<?> getHeaderChecker(Cursor cursor)
        {
            // Headers break whenever the VenueId column changes, and the VenueTitle column
            // supplies the text shown in each header.
            CursorSimpleStringFormatter formatter = new CursorSimpleStringFormatter("VenueTitle");
            return new FormatterHeaderChecker(cursor, "VenueId", formatter);
        }
    });

    private final static GOSortOrderView.GOSortOrderItem showTimeSortOrder = new GOSortOrderView.GOSortOrderItem(50900, "ShowsExtended.sort_order, ShowsExtended.date_start, ShowsExtended.time_start,", null, new GOSortOrderView.SmartIndexFactory()
    {
        @Override
        public SmartIndexFinder<?> createSmartIndex(Cursor cursor)
        {
            // A new Date is taken each time an index is built, so the start date and time columns
            // are measured against the moment the cursor arrives, not the moment the class loaded.
            return new HourSmartIndexFinder(cursor, "ShowDateStart", "ShowTimeStart", new Date());
        }
    });

    @Override
    protected GOSortOrderView.GOSortOrderItem[] getSortOrders(Context context)
    {
        // The time order is always first, so it is what the list starts with, while the venue
        // order is only offered when the config flag is set.
        if (GOConfigManager.from(context).getBoolean("schedule_shows_on_more_than_one_venue"))
            return new GOSortOrderView.GOSortOrderItem[]{showTimeSortOrder, venueSortOrder};
        else
            return new GOSortOrderView.GOSortOrderItem[]{showTimeSortOrder};
    }

    //Lifecycle methods

    @SuppressWarnings("unchecked")
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The provider is given this fragment as its listener, which is why onDestroy must remove
        // it.
        provider = new ShowsDailyListProvider(getActivity(), this);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        // The listener is removed before the reference is dropped, so a load still in flight
        // cannot call back into a destroyed fragment.
        provider.removeListener(this);
        provider = null;
    }

    //ListTagFormatter listener methods

    @Override
    protected void tagFormatterInitialized(ListTagFormatter tagFormatter, View view)
    {
        super.tagFormatterInitialized(tagFormatter, view);

        // The cast assumes the base class always hands this fragment a schedule tag formatter.
        initViewsAndLoadDates(view, (AbstractScheduleTagFormatter) tagFormatter);
    }

    //DatePicker listener methods

    @Override
    public void onDateSelected(Date date, int relativePosition)
    {
        super.onDateSelected(date, relativePosition);

        ShowsDailyListProvider provider = (ShowsDailyListProvider) this.provider;
        // The date must be set before run, because getRequest builds its ref_date condition from
        // it and the provider refuses to load while it is null.
        provider.setSelectedDate(date);
        provider.run();
    }

    @Override
    public void onMonthDateSelected(Date date, int dayRelativePosition)
    {
        super.onMonthDateSelected(date, dayRelativePosition);

        ShowsDailyListProvider provider = (ShowsDailyListProvider) this.provider;
        // A month-view pick reloads the same way as a day pick, with only the date passed on to
        // the provider.
        provider.setSelectedDate(date);
        provider.run();
    }

    //GOSortOrderViewListener methods

    @Override
    public void onSelectSortOrder(GOSortOrderView.GOSortOrderItem goSortOrderItem)
    {
        super.onSelectSortOrder(goSortOrderItem);

        // The old adapter is dropped before the provider is switched to the new order.
        mAdapter = null;
        provider.setSortOrder(goSortOrderItem);
        // Before any date has been picked there is nothing to reload, since the provider cannot
        // build its query without a date.
        if (mSelectedDate != null)
        {
            ((ShowsDailyListProvider) provider).setSelectedDate(mSelectedDate);
            provider.run();
        }
    }
}
