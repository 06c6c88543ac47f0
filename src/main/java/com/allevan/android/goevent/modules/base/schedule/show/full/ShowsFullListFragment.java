/*
 * Lists every show of the event grouped under day headers, and keeps a date picker in step with
 * the list scroll position in both directions. When shows span more than one venue, a venue list
 * is loaded first and turned into a venue filter that sits beside the tag filter in a two-button
 * bar. After each data load, setListData maps every picker date to the list position of its first
 * row, or to -1 when that date has no shows, and those dates are then disabled in the picker.
 * Picker taps scroll the list and raise dateSelectionPending, so the next scroll callbacks do not
 * move the picker back. Filter results update the buttons, the provider's venue or the tag
 * formatter, and once any filter has been applied, setItems moves the picker to the nearest date
 * that still has shows.
 */
package com.allevan.android.goevent.modules.base.schedule.show.full;

import android.app.LoaderManager;
import android.content.Context;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

import com.allevan.android.goevent.R;
import com.allevan.android.goevent.gcframework.sqlite.GCCursor;
import com.allevan.android.goevent.gcframework.util.GCDateUtils;
import com.allevan.android.goevent.goframework.filter.GOFilterList;
import com.allevan.android.goevent.goframework.filter.GOFilterPickerButton;
import com.allevan.android.goevent.goframework.filter.GOFilterPickerItem;
import com.allevan.android.goevent.goframework.list.DayHeaderChecker;
import com.allevan.android.goevent.goframework.list.HeaderChecker;
import com.allevan.android.goevent.goframework.list.HourSmartIndexFinder;
import com.allevan.android.goevent.goframework.list.SmartIndexFinder;
import com.allevan.android.goevent.goframework.manager.GOConfigManager;
import com.allevan.android.goevent.goframework.manager.GOTagManager;
import com.allevan.android.goevent.goframework.manager.GOTextManager;
import com.allevan.android.goevent.goframework.manager.model.DateInfo;
import com.allevan.android.goevent.goframework.model.GODatabaseHashMap;
import com.allevan.android.goevent.goframework.provider.DataProvider;
import com.allevan.android.goevent.goframework.sqlite.GOSQLiteCursorLoader;
import com.allevan.android.goevent.goframework.tag.AbstractScheduleTagFormatter;
import com.allevan.android.goevent.goframework.tag.ListTagFormatter;
import com.allevan.android.goevent.goframework.util.GOUtils;
import com.allevan.android.goevent.goframework.widget.sort.GOSortOrderView;
import com.allevan.android.goevent.modules.base.schedule.show.BaseShowsListFragment;
import com.allevan.android.goevent.modules.base.schedule.show.VenueFilterItem;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * List of all the shows of the event, could be filtered by date, venue and tag.
 */
public class ShowsFullListFragment extends BaseShowsListFragment implements AbsListView.OnScrollListener, DataProvider.DataProviderListener
{
    //Views
    private LinearLayout filterBar;
    /**
     * Shows filters.get(0), the tag filter, while rightFilterButton shows filters.get(1), the
     * venue filter.
     */
    private GOFilterPickerButton leftFilterButton;
    private GOFilterPickerButton rightFilterButton;

    //data
    private List<Integer> dateScrollPositions;
    /**
     * Holds the indices into mDates of the dates that have no rows, and is handed to the picker to
     * disable those dates.
     */
    private List<Integer> datesWithoutShows;
    /**
     * Only onTagFilterResult sets this, and once true it makes setItems re-pick a date that still
     * has rows and keeps non-user scrolls from overriding the picker.
     */
    private boolean tagFilterApplied = false;
    /**
     * Goes true on a picker tap and is cleared on the next idle scroll state or the next non-user
     * scroll callback that has visible rows.
     */
    private Boolean dateSelectionPending = false;
    /**
     * True only while the scroll state is a touch scroll or a fling.
     */
    private Boolean userScrolling = false;
    /**
     * The venue the provider filters on, or null when none is chosen. It survives recreation
     * through the saved-instance bundle.
     */
    private GOFilterPickerItem selectedVenue;

    // Sort order objects
    private final static GOSortOrderView.GOSortOrderItem dayHeaderSortOrder = new GOSortOrderView.GOSortOrderItem(
            50900,
            "ShowsExtended.sort_order, ShowsExtended.date_start, ShowsExtended.time_start,",
            new GOSortOrderView.HeaderCheckerProvider()
            {
                @Override
                public HeaderChecker<?> getHeaderChecker(Cursor cursor)
                {
                    // Starts a new header whenever the RefDate day changes, and labels it in the
                    // EEEdMMMM format.
                    return new DayHeaderChecker(cursor, "RefDate", GCDateUtils.DateFormat.EEEdMMMM);
                }
            },
            new GOSortOrderView.SmartIndexFactory()
            {
                @Override
                public SmartIndexFinder<?> createSmartIndex(Cursor cursor)
                {
                    return new HourSmartIndexFinder(cursor, "ShowDateStart", "ShowTimeStart", new Date());
                }
            });

    @Override
    protected GOSortOrderView.GOSortOrderItem[] getSortOrders(Context context)
    {
        return new GOSortOrderView.GOSortOrderItem[] {dayHeaderSortOrder};
    }

    //Lifecycle methods

    @SuppressWarnings("unchecked")
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        provider = new ShowsFullListProvider(getActivity(), this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View v = super.onCreateView(inflater, container, savedInstanceState);

        filterBar = (LinearLayout) v.findViewById(R.id.schedule_filter_bar);
        // Both buttons use the same text and background config keys, and they are added left then
        // right in the filter bar.
        leftFilterButton = new GOFilterPickerButton(getContext(),
                "barcontainer_text",
                "barcontainer_background",
                "barcontainer_background_pressed");
        rightFilterButton = new GOFilterPickerButton(getContext(),
                "barcontainer_text",
                "barcontainer_background",
                "barcontainer_background_pressed");
        ((LinearLayout.LayoutParams) leftFilterButton.getLayoutParams()).rightMargin = (int) (0.5f * getResources().getDisplayMetrics().density);
        ((LinearLayout.LayoutParams) rightFilterButton.getLayoutParams()).leftMargin = (int) (0.5f * getResources().getDisplayMetrics().density);
        filterBar.addView(leftFilterButton);
        filterBar.addView(rightFilterButton);

        if (savedInstanceState != null)
        {
            // Restores the venue saved under the same key that onSaveInstanceState writes.
            selectedVenue = (GOFilterPickerItem) savedInstanceState.getSerializable("com.allevan.android.goevent.goframework.args.ARGS_SELECTED_VENUE");
        }

        return v;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        provider.removeListener(this);
        provider = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putSerializable("com.allevan.android.goevent.goframework.args.ARGS_SELECTED_VENUE", selectedVenue);
    }

    //ListTagFormatter listener methods

    @Override
    public void tagFormatterInitialized(final ListTagFormatter tagFormatter, final View root)
    {
        super.tagFormatterInitialized(tagFormatter, root);

        // Venues are only loaded on a fresh start in multi-venue mode. After a restore, the else
        // branch reuses the filters and selectedVenue already in place.
        if (GOConfigManager.from(getContext()).getBoolean("schedule_shows_on_more_than_one_venue") && !restoredState)
        {
            // The venue query runs on its own loader ID, and only once it finishes is the show
            // list set up, in onLoadFinished.
            getLoaderManager().restartLoader(4, null, new LoaderManager.LoaderCallbacks<Cursor>()
            {
                @Override
                public Loader<Cursor> onCreateLoader(int id, Bundle args)
                {
                    // The venue condition is passed to the loader separately, while the query text
                    // fills %3$s with an empty string.
                    String conditions = String.format("WHERE %s", "Venues.can_associate_shows = 1");
                    String query = String.format(Locale.US, "SELECT Venues._id                 AS Id, Venues.title             AS Title, Venues.subtitle         AS Subtitle, Venues.photo_suffix AS PhotoSuffix, Venues.gps_latitude     AS Latitude, Venues.gps_longitude    AS Longitude, (SELECT COUNT(Shows._id) FROM Shows WHERE Venues._id = Shows.venue_id) AS NbObjects, 0    AS VenueDistance, Venues.tags AS Tags, CASE WHEN Venues.link1 IS NOT NULL OR Venues.link2 IS NOT NULL OR Venues.description IS NOT NULL OR Venues.photo_suffix IS NOT NULL THEN 0 ELSE 1 END AS DetailViewType FROM Venues %3$s ##TAG_FILTER## ORDER BY ##SORT_ORDER##", 0.0f, 0.0f, "");
                    String sortOrder = "Title COLLATE LOCALIZED ASC, Subtitle COLLATE LOCALIZED ASC";
                    return new GOSQLiteCursorLoader(getContext(), query, sortOrder, conditions, null);
                }

                @Override
                public void onLoadFinished(Loader<Cursor> loader, Cursor data)
                {

                    List<GOFilterPickerItem> filterPickerItems = new ArrayList<>();

                    //Adding venues to filter
                    if (data != null)
                    {
                        int venueId;
                        String venueTitle;
                        while (data.moveToNext())
                        {
                            venueId = GCCursor.getInt(data, "Id");
                            venueTitle = GCCursor.getString(data, "Title");

                            filterPickerItems.add(new VenueFilterItem(venueId, venueTitle));
                        }
                    }

                    //Creating filter list
                    if (filterPickerItems.size() > 1)
                    {
                        filterPickerItems.add(0, null);
                        GOFilterList venuesFilter = new GOFilterList(GOTextManager.from(getContext()).getString(51303), GOTextManager.from(getContext()).getString(51304), filterPickerItems);
                        venuesFilter.setDisplayItemColor(false);
                        if (selectedVenue != null)
                            venuesFilter.setCurrentItem(selectedVenue);
                        filters.add(venuesFilter);
                    }
                    else if (filterPickerItems.size() == 1)
                    {
                        // With exactly one venue no filter is added, and that venue is used as the
                        // filter directly.
                        selectedVenue = filterPickerItems.get(0);
                    }

                    // The two-button bar is used only when both the tag and venue filters exist,
                    // since updateFilterButtons reads filters.get(0) and filters.get(1).
                    if (filters.size() > 1)
                    {
                        updateFilterButtons();
                    }


                    ((ShowsFullListProvider) provider).setVenueFilter(selectedVenue);
                    // The venue is set on the provider before the dates and list load, so the
                    // first query is already filtered.
                    initViewsAndLoadDates(root, (AbstractScheduleTagFormatter) tagFormatter);
                }

                @Override
                public void onLoaderReset(Loader<Cursor> loader)
                {

                }
            });
        }
        else
        {
            if (filters.size() > 1)
            {
                updateFilterButtons();
            }

            ((ShowsFullListProvider) provider).setVenueFilter(selectedVenue);
            initViewsAndLoadDates(root, (AbstractScheduleTagFormatter) tagFormatter);
        }
    }

    private void updateFilterButtons()
    {
        filterBar.setVisibility(View.VISIBLE);
        // A filter with no current item shows its title instead of an item's text.
        leftFilterButton.setText(filters.get(0).getCurrentItem() != null ? filters.get(0).getCurrentItem().getText() : filters.get(0).getTitle());
        rightFilterButton.setText(filters.get(1).getCurrentItem() != null ? filters.get(1).getCurrentItem().getText() : filters.get(1).getTitle());
        leftFilterButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                onFilterClick(filters.get(0));
            }
        });
        rightFilterButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                onFilterClick(filters.get(1));
            }
        });
    }

    //DatePicker listener methods

    @Override
    public void onDateSelected(Date date, int relativePosition)
    {
        super.onDateSelected(date, relativePosition);

        // Maps the picker index to a list row through dateScrollPositions, for example index 2
        // with positions [1,-1,7] scrolls to row 7.
        int relativeListPosition = dateScrollPositions.get(relativePosition);

        // Raised before scrolling so the scroll callbacks this jump triggers do not re-select a
        // different picker date.
        dateSelectionPending = true;
        mListView.setSelectionFromTop(relativeListPosition, 0);
        mDatePicker.scrollToPosition(relativePosition);
    }

    @Override
    public void onMonthDateSelected(Date date, int dayRelativePosition)
    {
        super.onMonthDateSelected(date, dayRelativePosition);
        // Unlike onDateSelected, a month-view pick only scrolls the list and does not scroll the
        // day picker to the date.
        int relativeListPosition = dateScrollPositions.get(dayRelativePosition);

        dateSelectionPending = true;
        mListView.setSelectionFromTop(relativeListPosition, 0);
    }

    //ListView method

    @Override
    protected void setItems(View root, Object data, ListAdapter adapter, int smartIndex, boolean handleEmptyView)
    {
        if (tagFilterApplied)
        {
            super.setItems(root, data, adapter, smartIndex, handleEmptyView);

            // If filtering left the selected date with no shows, the code looks for the nearest
            // date that has shows on each side.
            if (mDatePicker.getSelectedDate() != null && datesWithoutShows.contains(mDatePicker.getSelectedDatePosition()))
            {
                int leftDate = -1, rightDate = -1, i = 0;
                // The loop keeps the last usable date at or before the selection and stops at the
                // first usable one after it, so with positions [1,-1,-1,7] and selection 1,
                // leftDate is 0 and rightDate is 3.
                while (i < dateScrollPositions.size())
                {
                    if (dateScrollPositions.get(i) != -1)
                    {
                        if (i <= mDatePicker.getSelectedDatePosition())
                            leftDate = i;
                        else
                        {
                            rightDate = i;
                            break;
                        }
                    }
                    i++;
                }
                Long leftTimeDiff = null, rightTimeDiff = null;
                if (leftDate != -1)
                {
                    DateInfo leftInfo = mDatePicker.getDateAtPostion(leftDate);
                    leftTimeDiff = mDatePicker.getSelectedDate().getTime() - leftInfo.date.getTime();
                }
                if (rightDate != -1)
                {
                    DateInfo rightInfo = mDatePicker.getDateAtPostion(rightDate);
                    rightTimeDiff = rightInfo.date.getTime() - mDatePicker.getSelectedDate().getTime();
                }

                if (leftTimeDiff != null && rightTimeDiff != null)
                {
                    // The later date wins only when it is strictly closer, so on a tie the earlier
                    // date is chosen.
                    if (rightTimeDiff < leftTimeDiff)
                        mDatePicker.selectDateCell(rightDate);
                    else
                        mDatePicker.selectDateCell(leftDate);
                }
                else if (leftTimeDiff != null)
                    mDatePicker.selectDateCell(leftDate);
                else if (rightTimeDiff != null)
                    mDatePicker.selectDateCell(rightDate);
            }
            if (mDatePicker.getSelectedDatePosition() != -1)
            {
                // The list is scrolled to the start of the selected date, and mSelectedDate is
                // kept in step with the picker.
                mListView.setSelection(dateScrollPositions.get(mDatePicker.getSelectedDatePosition()));
                mSelectedDate = mDatePicker.getSelectedDate();
            }
        }
        else
        {
            super.setItems(root, data, adapter, smartIndex, handleEmptyView);
        }
    }

    @Override
    public void onTagFilterResult(int requestCode, int resultCode, Intent data)
    {
        if (data != null)
        {
            if (requestCode == FILTER_REQUEST && data != null)
            {
                GOFilterList currentFilter = (GOFilterList) data.getSerializableExtra("com.allevan.android.goevent.goframework.args.ARGS_FILTER_LIST");
                GOFilterPickerItem currentItem = currentFilter.getCurrentItem();
                // With only one filter, the single picker text view is used instead of the two
                // buttons.
                Boolean singleFilter = filters.size() == 1;
                String name = (currentItem != null) ? currentItem.getText() : currentFilter.getTitle();

                if (singleFilter)
                {
                    filterPickerTextView.setText(name);
                    filters.set(0, currentFilter);
                }
                // The venue filter is recognised by its title matching the same text it was
                // created with.
                if (currentFilter.getTitle().equals(GOTextManager.from(getContext()).getString(51303)))
                {
                    if (!singleFilter)
                    {
                        rightFilterButton.setText(name);
                        filters.set(1, currentFilter);
                    }
                    selectedVenue = currentItem;
                    ((ShowsFullListProvider) provider).setVenueFilter(selectedVenue);
                }
                else
                {
                    if (!singleFilter)
                    {
                        filters.set(0, currentFilter);
                        leftFilterButton.setText(name);
                    }
                    // Any other filter is treated as the tag filter, and its current item is cast
                    // to a tag for the formatter.
                    getTagFormatter().setCurrentTag((GOTagManager.Tag) currentFilter.getCurrentItem());
                    selectedTag = (GOTagManager.Tag) currentFilter.getCurrentItem();
                }

                tagFilterApplied = true;
                onSelectTagFilter();
            }
        }
    }

    @Override
    public void onSelectSortOrder(GOSortOrderView.GOSortOrderItem goSortOrderItem)
    {
        super.onSelectSortOrder(goSortOrderItem);

        provider.setSortOrder(goSortOrderItem);
    }

    private void setListData(ArrayList<GOUtils.BaseType> data)
    {
        // Without picker dates there is nothing to map, so the loaded rows are cleared and both
        // lists are left empty.
        if (mDates == null && data != null)
        {
            data.clear();
        }
        dateScrollPositions = new ArrayList<>();
        datesWithoutShows = new ArrayList<>();
        if (data != null)
        {
            if (mDates != null)
            {
                Boolean dateSet = false;
                for (DateInfo date : mDates)
                {
                    for (GOUtils.BaseType base : data)
                    {
                        // Only the first row whose RefDate falls on the same day as the picker
                        // date is used. For example, with rows [Mon, Mon, Wed] and dates [Mon,
                        // Tue, Wed], the positions become [1,-1,3] and datesWithoutShows becomes
                        // [1].
                        if (base instanceof GODatabaseHashMap && GCDateUtils.isSameDay(((GODatabaseHashMap) base).getDate("RefDate"), date.date))
                        {
                            dateScrollPositions.add(data.indexOf(base) + 1);
                            dateSet = true;
                            break;
                        }
                    }
                    if (!dateSet)
                    {
                        datesWithoutShows.add(mDates.indexOf(date));
                        dateScrollPositions.add(-1);
                    }
                    dateSet = false;
                }
            }
        }
    }

    @Override
    protected void onAdapterSet()
    {
        // The scroll listener is attached only once the adapter exists, because onScroll reads
        // positions that come from loaded data.
        mListView.setOnScrollListener(this);
    }

    //AbsListView method

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState)
    {
        userScrolling = scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL || scrollState == OnScrollListener.SCROLL_STATE_FLING;

        // Once scrolling has settled, a pending picker jump is finished, so later programmatic
        // scrolls may sync the picker again.
        if (dateSelectionPending && scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE)
        {
            dateSelectionPending = false;
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
    {
        // No positions until a load had rows.
        if (dateScrollPositions == null)
            return;
        // Gives the picker index whose first row is exactly the top visible row, or -1 when the
        // top row is not the first row of any date.
        int datePosition = dateScrollPositions.indexOf(firstVisibleItem);
        Boolean ignoreScrollEvent = tagFilterApplied && mDatePicker.getSelectedDate() != null;

        if (dateScrollPositions != null && userScrolling)
        {
            // While the user drags or flings, the picker only changes when a date's first row
            // reaches the top.
            if (datePosition != -1)
            {
                mDatePicker.selectDateCell(datePosition);
                mSelectedDate = mDatePicker.getDateAtPostion(datePosition).date;
            }
        }
        else if (visibleItemCount != 0)
        {
            // Other scroll callbacks are ignored while a picker tap is pending, or when a filter
            // has been applied and a date is already selected.
            if (!dateSelectionPending && !ignoreScrollEvent)
            {
                if (datePosition == -1)
                {
                    // The code walks back to the last usable date whose first row is at or above
                    // firstVisibleItem + 1. For example, with positions [1,-1,7] and
                    // firstVisibleItem 4, index 0 is selected.
                    for (int i = dateScrollPositions.size() - 1; i >= 0; i--)
                    {
                        int dateFirstPosition = dateScrollPositions.get(i);

                        if (dateFirstPosition <= firstVisibleItem + 1 && dateFirstPosition != -1)
                        {
                            mDatePicker.selectDateCell(i);
                            mSelectedDate = mDatePicker.getDateAtPostion(i).date;
                            break;
                        }
                    }
                }
                else
                {
                    mDatePicker.selectDateCell(datePosition);
                    mSelectedDate = mDatePicker.getDateAtPostion(datePosition).date;
                }
            }
            // The first callback with visible rows that is not a user scroll ends any pending
            // picker jump.
            dateSelectionPending = false;
        }
    }

    @Override
    public void onDataLoaded(ArrayList<GOUtils.BaseType> newData)
    {
        if (getView() != null)
        {
            if (newData != null && newData.size() > 0)
            {
                // Positions are rebuilt and empty dates are disabled before the base class handles
                // the new data, and an empty or null result leaves the previous positions in
                // place.
                setListData(newData);
                mDatePicker.disableDates(datesWithoutShows);
            }
        }
        super.onDataLoaded(newData);
    }

    @Override
    public void onDataLoadedWithError()
    {
        super.onDataLoadedWithError();
    }
}
