/*
 * Shows one day's shows in a list under a date picker, with a search row on top and a favorite
 * toggle on each cell when favorites are enabled. A subclass calls initViewsAndLoadDates. That
 * call either reuses saved dates or starts a background dates loader. onDatesLoaded then picks the
 * date closest to now, passes it to a daily provider and runs it. The provider answers through
 * onDataLoaded or onDataLoadedWithError, and both go to setListData, which builds or refills the
 * adapter. mDates and mSelectedDate are shared across these steps and survive through the saved
 * instance state.
 */
package com.allevan.android.goevent.modules.base.schedule.show;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.allevan.android.goevent.R;
import com.allevan.android.goevent.derivation.Config_Android;
import com.allevan.android.goevent.derivation.Constants;
import com.allevan.android.goevent.derivation.DetailViewConfiguration;
import com.allevan.android.goevent.derivation.FeatureHelper;
import com.allevan.android.goevent.gcframework.sqlite.GCSQLiteUtils;
import com.allevan.android.goevent.goframework.GOScheduleListFragment;
import com.allevan.android.goevent.goframework.format.HashMapWashingDateFormatter;
import com.allevan.android.goevent.goframework.manager.GODateManager;
import com.allevan.android.goevent.goframework.manager.GOFavoriteManager;
import com.allevan.android.goevent.goframework.manager.model.DateInfo;
import com.allevan.android.goevent.goframework.model.GODatabaseHashMap;
import com.allevan.android.goevent.goframework.provider.DataProvider;
import com.allevan.android.goevent.goframework.tag.AbstractScheduleTagFormatter;
import com.allevan.android.goevent.goframework.tag.DateTagFormatter;
import com.allevan.android.goevent.goframework.tag.filtered.DateFilteredTagFormatter;
import com.allevan.android.goevent.goframework.tag.restricted.DateRestrictedTagFormatter;
import com.allevan.android.goevent.goframework.util.GOUtils;
import com.allevan.android.goevent.goframework.widget.GODatePickerView;
import com.allevan.android.goevent.goframework.widget.GOListViewCell;
import com.allevan.android.goevent.goframework.widget.GOListViewCellFavorite;
import com.allevan.android.goevent.goframework.widget.adapter.GOAdSimpleArrayAdapter;
import com.allevan.android.goevent.modules.base.schedule.show.daily.ShowsDailyListProvider;
import com.allevan.android.goevent.modules.search.SearchActivity;
import com.allevan.android.goevent.modules.timeline.TimelineActivity;
import com.allevan.android.goevent.modules.timeline.TimelineFragment;
import com.allevan.android.goevent.root.mobile.MainMobileActivity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

// This list shows the Shows, by date
public abstract class BaseShowsListFragment extends GOScheduleListFragment
        implements AdapterView.OnItemClickListener,
                   GODateManager.BackgroundDatesLoader.DateLoaderListener,
                   GOFavoriteManager.FavoriteListener,
                   DataProvider.DataProviderListener,
                   GODatePickerView.DatePickerSelectionListener {

    /**
     * Cell adapter for show rows: it adds a favorite toggle when favorites are not disabled, and
     * builds two subtitles, date/time and venue title.
     */
    private class ShowsAdapter extends GOAdSimpleArrayAdapter
            implements GOListViewCellFavorite.FavoriteCellListener {

        public ShowsAdapter(Context context, ArrayList<GOUtils.BaseType> items, Handler handler) {
            super(context, items, handler);
        }

        @Override
        protected GOListViewCell instanciateView(Context context, int viewType) {
            // getView casts cells to GOListViewCellFavorite in every mode except Disabled, so this
            // choice and that cast must test the same condition.
            return Config_Android.Features.Favorite.MODE != Constants.FavoriteMode.Disabled ?
                    new GOListViewCellFavorite(context, this) : new GOListViewCell(context);
        }

        @Override
        public @NonNull View getView(int position, View convertView, ViewGroup parent) {
            View view = super.getView(position, convertView, parent);

            if (view instanceof GOListViewCell) {
                GOListViewCell cell = (GOListViewCell) view;
                if (Config_Android.Features.Favorite.MODE != Constants.FavoriteMode.Disabled) {
                    GOListViewCellFavorite cellFav = (GOListViewCellFavorite) cell;

                    final GODatabaseHashMap item = (GODatabaseHashMap) this.getItem(position);
                    if (item != null) {
                        // In Show mode the favorite is keyed on the row's own Id with type SHOW;
                        // in any other enabled mode it uses the row's ObjectId and ObjectType.
                        if (Config_Android.Features.Favorite.MODE == Constants.FavoriteMode.Show)
                            cellFav.setObjectInfo(item.getString("Title"), item.getInt("Id"), GOUtils.BaseType.SHOW);
                        else
                            cellFav.setObjectInfo(item.getString("Title"), item.getInt("ObjectId"), item.getInt("ObjectType"));
                    }
                }
            }
            return view;
        }

        @Override
        public void onFavoriteAdded() {
            // Only a MainMobileActivity host is told that a favorite was toggled on; any other
            // host gets no call.
            if (getActivity() != null && getActivity() instanceof MainMobileActivity) {
                ((MainMobileActivity) getActivity()).onFavoriteToggledOn();
            }
        }

        @Override
        protected String getCellSubtitle(GODatabaseHashMap databaseHashMap) {
            // Passes five column keys (the start date three times, plus the start and end times)
            // and returns the formatted text built into a fresh StringBuilder.
            return new HashMapWashingDateFormatter(new String[]{"ShowDateStart", "ShowTimeStart", "ShowDateStart", "ShowTimeEnd", "ShowDateStart"})
                    .append(getContext(), new StringBuilder(), databaseHashMap)
                    .toString();
        }

        @Override
        protected String getCellSubtitle2(GODatabaseHashMap databaseHashMap) {
            return databaseHashMap.getString("VenueTitle");
        }
    }


    /**
     * Both handlers bind to the thread that builds the fragment; favorite refreshes are posted
     * through this one so they run there.
     */
    private Handler updateHandler = new Handler();
    /**
     * Given to each ShowsAdapter this fragment creates.
     */
    private Handler adapterHandler = new Handler();

    /**
     * Null until dates are loaded or restored; initViewsAndLoadDates uses that null to decide
     * whether to start the loader.
     */
    protected List<DateInfo> mDates;
    protected GODatePickerView mDatePicker;
    protected Date mSelectedDate;
    /**
     * A null adapter makes the next setListData build a new ShowsAdapter instead of refilling the
     * old one; onSelectTagFilter relies on this.
     */
    protected GOAdSimpleArrayAdapter mAdapter;
    /**
     * Kept so initViewsAndLoadDates starts a second loader only after the previous one has
     * finished.
     */
    private GODateManager.BackgroundDatesLoader datesLoader;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A retained instance keeps mAdapter, mDates and datesLoader across configuration changes,
        // so a running loader is not restarted.
        setRetainInstance(true);
        GOFavoriteManager.from(getContext()).addFavoriteListener(this);
        // restoreState ignores a null bundle, so fields kept by the retained instance are not
        // cleared.
        restoreState(savedInstanceState);
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        restoreState(savedInstanceState);
    }

    private void restoreState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // These keys must match the ones written in onSaveInstanceState; the unchecked cast
            // assumes that method stored the list.
            mDates = (List<DateInfo>) savedInstanceState.getSerializable("com.allevan.android.goevent.goframework.args.ARGS_DATES");
            mSelectedDate = (Date) savedInstanceState.getSerializable("com.allevan.android.goevent.goframework.args.ARGS_SELECTED_DATE");

            // Keeps a daily provider on the restored day so its next run queries the same date.
            if (provider != null && provider instanceof ShowsDailyListProvider) {
                ((ShowsDailyListProvider) provider).setSelectedDate(mSelectedDate);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // A null mDates is saved as null. On restore that makes initViewsAndLoadDates load the
        // dates again.
        outState.putSerializable("com.allevan.android.goevent.goframework.args.ARGS_DATES", (Serializable) mDates);
        outState.putSerializable("com.allevan.android.goevent.goframework.args.ARGS_SELECTED_DATE", mSelectedDate);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Undoes the registration made in onCreate.
        GOFavoriteManager.from(getContext()).removeFavoriteListener(this);
    }

    @Override
    protected AbstractScheduleTagFormatter createListTagFormatterInstance(Context context, AbstractScheduleTagFormatter.OnTagFormatterListener tagListener) {
        Bundle args = getArguments();

        // Checks in order: restricted IDs win over everything, then exclude IDs (paired with any
        // filter IDs), then filter IDs alone or null. For example, arguments holding both
        // restricted and exclude IDs give a restricted formatter, and the exclude IDs are ignored.
        if (args != null && args.containsKey("com.allevan.android.goevent.goframework.args.RESTRICTED_TAG_IDS")) {
            return new DateRestrictedTagFormatter(context, tagListener, args.getIntArray("com.allevan.android.goevent.goframework.args.RESTRICTED_TAG_IDS"), GOUtils.BaseType.SHOW, 51301);
        } else if (args != null && args.containsKey("com.allevan.android.goevent.goframework.args.EXCLUDE_TAG_IDS")) {
            return new DateFilteredTagFormatter(context, tagListener, args.getIntArray("com.allevan.android.goevent.goframework.args.FILTER_TAG_IDS"), args.getIntArray("com.allevan.android.goevent.goframework.args.EXCLUDE_TAG_IDS"), GOUtils.BaseType.SHOW, 51301);
        } else {
            int[] filteredTagIds = args != null ? args.getIntArray("com.allevan.android.goevent.goframework.args.FILTER_TAG_IDS") : null;
            return new DateFilteredTagFormatter(context, tagListener, filteredTagIds, GOUtils.BaseType.SHOW, 51301);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // The layout from getLayoutToInflate must contain date_picker, or mDatePicker stays null
        // and the later picker calls fail.
        mDatePicker = (GODatePickerView) view.findViewById(R.id.date_picker);

        return view;
    }

    protected void initViewsAndLoadDates(View view, AbstractScheduleTagFormatter tagFormatter) {
        // Needs onCreateView to have run first, because it uses the view and mDatePicker.
        initViews(view, tagFormatter, true, mAdapter, true);

        // With saved dates, the picker is rebuilt on the saved selection and the provider runs at
        // once, skipping the date query.
        if (mDates != null) {
            mDatePicker.initDatePicker(mDates, this, mSelectedDate);
            provider.run();
        } else if (datesLoader == null || datesLoader.getStatus() == AsyncTask.Status.FINISHED) {
            // A finished AsyncTask cannot run again, so a new loader is built each time. The cast
            // needs the current tag formatter to be a DateTagFormatter.
            datesLoader = new GODateManager.BackgroundDatesLoader(view.getContext(), (DateTagFormatter) getTagFormatter(), this);
            datesLoader.execute();
        }
    }

    @Override
    public void onDateSelected(Date date, int position) {
        // Only records the date and sends a metric; the list is not reloaded here. The assignment
        // must come first, because the metric name is read from mSelectedDate.
        mSelectedDate = date;

        if (getActivity() != null) {
            metricsComponent.sendViewMetric();
        }
    }

    @Override
    public void onMonthDateSelected(Date date, int position) {
        mSelectedDate = date;

        if (getActivity() != null) {
            metricsComponent.sendViewMetric();
        }
    }

    @Override
    public void onDatesLoaded(List<DateInfo> dateInfos) {

        // The loader can finish after the fragment has detached; its result is then dropped.
        if (getActivity() != null) {
            if (dateInfos != null && !dateInfos.isEmpty()) {
                mDates = dateInfos;

                // The loaded date closest to the current time becomes the first selection.
                Date closestDate = GODateManager.from(getActivity().getApplicationContext()).getClosestDate(new Date(), dateInfos);
                mDatePicker.initDatePicker(dateInfos, this, closestDate);

                // Reading the date back from the picker keeps mSelectedDate equal to what the
                // picker actually shows.
                mSelectedDate = mDatePicker.getSelectedDate();

                if (getActivity() != null) {
                    metricsComponent.sendViewMetric();
                }

                // The date is set before run so that the query uses it.
                if (provider instanceof ShowsDailyListProvider) {
                    ((ShowsDailyListProvider) provider).setSelectedDate(mSelectedDate);
                }

                if (provider != null) {
                    provider.run();
                }
            } else {
                // An empty date list shows the empty state (a null one the error title) and
                // disables the picker's left button.
                setItems(getView(), dateInfos, null, true);
                mDatePicker.enableLeftButton(false);
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The list's own adapter holds the search row too, so it takes the list position.
        if (mAdapter != null && mListView.getAdapter().isEnabled(position)) {

            // Row 0 is the search row, so data rows are shifted by one: list position 3 reads
            // adapter item 2.
            if (position == 0) {
                onSearchRequested();
            } else {
                final GODatabaseHashMap item = (GODatabaseHashMap) mAdapter.getItem(position - 1);

                Bundle bundle = new Bundle();

                // ObjectType chooses the detail class and also travels in the bundle with
                // ObjectId.
                int type = item.getInt("ObjectType");

                bundle.putInt("com.allevan.android.goevent.extra.GOEVENT_ID", item.getInt("ObjectId"));
                bundle.putInt("com.allevan.android.goevent.extra.GOEVENT_TYPE", type);

                startFragment(this, DetailViewConfiguration.getDetailClassForType(type), bundle);
            }
        }
    }

    @Override
    public boolean onSearchRequested() {
        Bundle bundle = new Bundle();
        bundle.putInt("com.allevan.android.goevent.extra.SEARCH_TYPE", SearchActivity.SearchType.SHOWS);
        // Opens search with no initial query and no preselected text, carrying the SHOWS search
        // type as app data, and without global search.
        getActivity().startSearch(null, false, bundle, false);
        return true;
    }

    @Override
    public String getMetricsViewName() {
        // Builds "/schedule/shows/" followed by the selected date as an SQLite date string;
        // Locale.US keeps the format the same on every device. Before any date is chosen it
        // returns NO_ANALYTICS.
        return mSelectedDate != null ? String.format(Locale.US, "/schedule/shows/%s", GCSQLiteUtils.sqliteDateString(mSelectedDate)) : "NO_ANALYTICS";
    }

    @Override
    public void onTimelineSelected(Date date) {
        // The timeline gets the chosen date plus whichever of this fragment's three tag-ID
        // arguments are present, so it filters the same way.
        Bundle args = new Bundle();

        args.putSerializable("com.allevan.android.goevent.DATE", date);

        Bundle source = getArguments();

        if (source != null) {
            if (source.containsKey("com.allevan.android.goevent.goframework.args.RESTRICTED_TAG_IDS")) {
                args.putIntArray("com.allevan.android.goevent.goframework.args.RESTRICTED_TAG_IDS", source.getIntArray("com.allevan.android.goevent.goframework.args.RESTRICTED_TAG_IDS"));
            }

            if (source.containsKey("com.allevan.android.goevent.goframework.args.EXCLUDE_TAG_IDS")) {
                args.putIntArray("com.allevan.android.goevent.goframework.args.EXCLUDE_TAG_IDS", source.getIntArray("com.allevan.android.goevent.goframework.args.EXCLUDE_TAG_IDS"));
            }

            if (source.containsKey("com.allevan.android.goevent.goframework.args.FILTER_TAG_IDS")) {
                args.putIntArray("com.allevan.android.goevent.goframework.args.FILTER_TAG_IDS", source.getIntArray("com.allevan.android.goevent.goframework.args.FILTER_TAG_IDS"));
            }
        }

        Intent intent = FeatureHelper.createModalFragmentActivity(getContext(), TimelineActivity.class, TimelineFragment.class, args);
        getActivity().startActivity(intent);
    }

    @Override
    public void onSelectTagFilter() {
        // Dropping the adapter makes the coming setListData create a new one and hand it to
        // setItems with the provider's smart index.
        this.mAdapter = null;
        this.provider.run();
    }

    // When a favorite is added or removed, the data is not loaded again:
    // the adapter is only notified so that each row is redrawn
    @Override
    public void onFavoriteChanged(boolean added) {
        // Posting runs the refresh on the handler's thread whatever thread the favorite manager
        // calls from. getActivity is checked again because the fragment can detach before the post
        // runs.
        updateHandler.post(new Runnable() {
            @Override
            public void run() {
                if (getActivity() != null) {
                    if (mAdapter != null) {
                        mAdapter.notifyDataSetChanged();
                    }
                }
            }
        });
    }

    @Override
    protected int getLayoutToInflate() {
        return R.layout.schedule;
    }

    //////////////////  Data Loaded ///////////////////

    @Override
    public void onDataLoaded(ArrayList<GOUtils.BaseType> data) {
        // Every successful provider result goes through setListData.
        setListData(data);
    }

    @Override
    public void onDataLoadedWithError() {
        // An error is handled as null data: the adapter is emptied and setItems receives null.
        setListData(null);
    }

    private void setListData(ArrayList<GOUtils.BaseType> data) {
        // No tag is picked when there is no tag formatter or it has no current tag; only then does
        // an empty result show the state view instead of the list.
        final boolean noTagPicked = getTagFormatter() == null || getTagFormatter().getCurrentTag() == null;

        if (this.mAdapter == null) {
            // First load: the adapter starts with the data list, and setItems attaches it along
            // with the provider's smart index.
            this.mAdapter = new ShowsAdapter(getActivity(), data, adapterHandler);
            setItems(getView(), data, mAdapter, provider.getSmartIndex(), noTagPicked);

        } else {
            // Later loads reuse the adapter: it is cleared, refilled when data is not null, and
            // notified. setItems gets a null adapter so the list keeps the current one.
            this.mAdapter.clear();

            if (data != null) {
                this.mAdapter.addAll(data);
            }

            this.mAdapter.notifyDataSetChanged();

            setItems(getView(), data, null, noTagPicked);
        }
    }

}
