/*
 * Shows one venue's schedule as a list and offers a toolbar action that opens a map of that venue.
 * onCreate reads the venue id from the arguments and builds a VenueScheduleListProvider with a
 * fixed sort order that groups rows by day. Once the tag formatter is ready,
 * tagFormatterInitialized either runs the provider or, when the arguments don't set
 * EXTRA_HAS_DATA, drops the toolbar and shows an empty list. Results come back through
 * onDataLoaded, which builds the map intent and passes the rows to updateItems, which creates the
 * adapter on first use and refills it later. Sort or filter changes discard the adapter and rerun
 * the provider.
 */
package com.allevan.android.goevent.modules.base.schedule.venue;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.allevan.android.goevent.R;
import com.allevan.android.goevent.derivation.Config_Android;
import com.allevan.android.goevent.derivation.Constants;
import com.allevan.android.goevent.derivation.DetailViewConfiguration;
import com.allevan.android.goevent.derivation.FeatureHelper;
import com.allevan.android.goevent.gcframework.util.GCDateUtils;
import com.allevan.android.goevent.gcframework.widget.GCToolbar;
import com.allevan.android.goevent.goframework.GOScheduleListFragment;
import com.allevan.android.goevent.goframework.list.DayHeaderChecker;
import com.allevan.android.goevent.goframework.list.HeaderChecker;
import com.allevan.android.goevent.goframework.list.HourSmartIndexFinder;
import com.allevan.android.goevent.goframework.list.SmartIndexFinder;
import com.allevan.android.goevent.goframework.manager.GOFavoriteManager;
import com.allevan.android.goevent.goframework.manager.GOTextManager;
import com.allevan.android.goevent.goframework.manager.map.GOMapManager;
import com.allevan.android.goevent.goframework.manager.map.model.Map;
import com.allevan.android.goevent.goframework.model.GODatabaseHashMap;
import com.allevan.android.goevent.goframework.provider.DataProvider;
import com.allevan.android.goevent.goframework.tag.AbstractScheduleTagFormatter;
import com.allevan.android.goevent.goframework.tag.ListTagFormatter;
import com.allevan.android.goevent.goframework.tag.filtered.ListFilteredTagFormatter;
import com.allevan.android.goevent.goframework.tag.restricted.ListRestrictedTagFormatter;
import com.allevan.android.goevent.goframework.util.GOUtils;
import com.allevan.android.goevent.goframework.widget.GOListViewCell;
import com.allevan.android.goevent.goframework.widget.GOListViewCellFavorite;
import com.allevan.android.goevent.goframework.widget.adapter.GOAdSimpleArrayAdapter;
import com.allevan.android.goevent.goframework.widget.sort.GOSortOrderView;
import com.allevan.android.goevent.modules.googlemap.GOMarker;
import com.allevan.android.goevent.modules.googlemap.GoogleMapFragment;
import com.allevan.android.goevent.root.mobile.MainMobileActivity;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class VenueScheduleListFragment extends GOScheduleListFragment implements AdapterView.OnItemClickListener, GCToolbar.OnToolbarItemSelectedListener, GOFavoriteManager.FavoriteListener, DataProvider.DataProviderListener {
    /**
     * Uses favorite-aware cells whenever favorites are not disabled and binds each row to a
     * favorite target. In Show mode the target is the row's Id with type SHOW; in other modes it
     * is the row's ObjectId and ObjectType, so one row can point at different favorites depending
     * on configuration.
     */
    private class VenueScheduleAdapter extends GOAdSimpleArrayAdapter implements GOListViewCellFavorite.FavoriteCellListener {
        public VenueScheduleAdapter(Context context, List objects, Handler handler) {
            super(context, objects, handler);
        }

        @Override
        protected GOListViewCell instanciateView(Context context, int viewType) {
            if (Config_Android.Features.Favorite.MODE != Constants.FavoriteMode.Disabled) {
                return new GOListViewCellFavorite(context, this);
            }
            return new GOListViewCell(context);
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            View cellView = super.getView(position, view, parent);

            if (cellView instanceof GOListViewCell) {
                GOListViewCell cell = (GOListViewCell) cellView;

                if (Config_Android.Features.Favorite.MODE != Constants.FavoriteMode.Disabled) {
                    // This cast matches instanciateView, which returns GOListViewCellFavorite
                    // under the same mode test; changing one condition without the other would
                    // make this throw ClassCastException.
                    GOListViewCellFavorite favoriteCell = (GOListViewCellFavorite) cell;
                    GODatabaseHashMap showInfos = (GODatabaseHashMap) getItem(position);

                    // A null row keeps the cell without favorite info.
                    if (showInfos != null) {
                        if (Config_Android.Features.Favorite.MODE == Constants.FavoriteMode.Show) {
                            favoriteCell.setObjectInfo(showInfos.getString("Title"), showInfos.getInt("Id"), GOUtils.BaseType.SHOW);
                        } else {
                            favoriteCell.setObjectInfo(showInfos.getString("Title"), showInfos.getInt("ObjectId"), showInfos.getInt("ObjectType"));
                        }
                    }
                }
            }

            return cellView;
        }

        @Override
        public void onFavoriteAdded() {
            // Only a MainMobileActivity host is told that a favorite was added; any other host
            // ignores the event.
            if (getActivity() != null && getActivity() instanceof MainMobileActivity) {
                ((MainMobileActivity) getActivity()).onFavoriteToggledOn();
            }
        }
    }

    /**
     * Selects the venue for the query and for the analytics view name.
     */
    public static final String EXTRA_VENUE_ID = "com.allevan.android.goevent.extra.VENUE_ID";
    /**
     * Must be true in the arguments for the provider to run at all; otherwise the list is shown
     * empty.
     */
    public static final String EXTRA_HAS_DATA = "com.allevan.android.goevent.extra.HAS_DATA";


    private VenueScheduleAdapter adapter;
    private int venueId;
    /**
     * Stays null until a load yields a map or venue coordinates and the locate action isn't
     * hidden; while null the locate item is hidden and taps on it do nothing. A later load doesn't
     * clear it once set.
     */
    private Intent mapIntent;


    /**
     * Both handlers bind to the looper of the thread that constructs the fragment.
     */
    private Handler mainHandler = new Handler();
    private Handler adapterHandler = new Handler();
    /**
     * When true, onDataLoaded never builds mapIntent, so the locate item stays hidden.
     */
    private Boolean hideLocateOnMap = false;

    private GCToolbar toolbar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Paired with removeFavoriteListener in onDestroy.
        GOFavoriteManager.from(getContext()).addFavoriteListener(this);

        Bundle args = getArguments();
        // Without arguments venueId keeps its field default 0 and the venue counts as having no
        // data; with arguments but no id it is -1, which is still used in the venue query.
        if (args != null) {
            venueId = getArguments().getInt(EXTRA_VENUE_ID, -1);
            hideLocateOnMap = getArguments().getBoolean("com.allevan.android.goevent.extra.HIDE_LOCATE_ON_MAP", false);
        }

        // look for the venue
        provider = new VenueScheduleListProvider(getActivity(), this, venueId);
        // Rows get day headers built from ShowDateStart, and the index finder is seeded with the
        // time at creation. Because getSortOrders returns null, this order stays in place unless
        // onSelectSortOrder replaces it.
        provider.setSortOrder(new GOSortOrderView.GOSortOrderItem(
            50900,
            "ShowsExtended.sort_order, ShowsExtended.date_start, ShowsExtended.time_start,",
            new GOSortOrderView.HeaderCheckerProvider() {
                @Override
                public HeaderChecker<?> getHeaderChecker(Cursor cursor) {
                    return new DayHeaderChecker(cursor, "ShowDateStart", GCDateUtils.DateFormat.EEEdMMMM);
                }
            },
            new GOSortOrderView.SmartIndexFactory() {
                @Override
                public SmartIndexFinder<?> createSmartIndex(Cursor cursor) {
                    return new HourSmartIndexFinder(cursor, "ShowDateStart", "ShowTimeStart", new Date());
                }
            }
        ));
    }

    @Override
    protected AbstractScheduleTagFormatter createListTagFormatterInstance(Context context, AbstractScheduleTagFormatter.OnTagFormatterListener listener) {
        // Picks the formatter by which tag arguments are present. Restricted ids take precedence,
        // so arguments holding both restricted and exclude ids give a restricted formatter and the
        // exclusions are ignored. With exclude ids, the filter ids are passed as well and may be
        // null. With neither, only the filter ids are passed, or null when there are no arguments.
        Bundle args = getArguments();

        if (args != null && args.containsKey("com.allevan.android.goevent.goframework.args.RESTRICTED_TAG_IDS")) {
            return new ListRestrictedTagFormatter(
                context,
                listener,
                args.getIntArray("com.allevan.android.goevent.goframework.args.RESTRICTED_TAG_IDS"),
                GOUtils.BaseType.SHOW,
                51301);
        } else if (args != null && args.containsKey("com.allevan.android.goevent.goframework.args.EXCLUDE_TAG_IDS")) {
            return new ListFilteredTagFormatter(
                context,
                listener,
                args.getIntArray("com.allevan.android.goevent.goframework.args.FILTER_TAG_IDS"),
                args.getIntArray("com.allevan.android.goevent.goframework.args.EXCLUDE_TAG_IDS"),
                GOUtils.BaseType.SHOW,
                51301);
        } else {
            return new ListFilteredTagFormatter(
                context,
                listener,
                (args != null) ? args.getIntArray("com.allevan.android.goevent.goframework.args.FILTER_TAG_IDS") : null,
                GOUtils.BaseType.SHOW,
                51301);
        }
    }

    @Override
    protected GOSortOrderView.GOSortOrderItem[] getSortOrders(final Context context) {
        return null; // no need for the sort order view here
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // The fragment is the toolbar's listener, so item selection lands in
        // onToolbarItemSelected; tagFormatterInitialized may later remove this toolbar again.
        toolbar = new GCToolbar(getActivity(), this);
        toolbar.inject(view);
        return view;
    }

    @Override
    protected void tagFormatterInitialized(ListTagFormatter tagFormatter, View viewContainer) {
        super.tagFormatterInitialized(tagFormatter, viewContainer);

        // adapter is still null on the first pass; updateItems creates it when the first results
        // arrive.
        initViews(viewContainer, (AbstractScheduleTagFormatter) tagFormatter, false, adapter, false);
        // A missing argument bundle or a false flag both take the else branch, so the locate
        // action is never offered in that case.
        if (getArguments() != null && getArguments().getBoolean(EXTRA_HAS_DATA)) {
            // Skips the query when the fragment is no longer attached.
            if (getActivity() != null) {
                provider.run();
            }
        } else {
            toolbar.uninjectFrom((ViewGroup) getView()); // get rid of the toolbar
            // The list gets an empty item set and no adapter, so adapter stays null.
            setItems(getView(), new ArrayList<GOUtils.BaseType>(), null, true);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the favorite and provider callbacks before the provider reference is dropped.
        GOFavoriteManager.from(getContext()).removeFavoriteListener(this);
        provider.removeListener(this);
        provider = null;
    }



    @Override
    public void onFavoriteChanged(boolean toggledOn) {
        // The refresh is posted to mainHandler so it runs on that handler's looper. The check
        // skips it after detach or before the first load has created an adapter.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (getActivity() != null && adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        });
    }

    @Override
    public void createToolbarOptions(GCToolbar toolbar) {
        // The item's visibility is decided later in onDataLoaded, once it is known whether a map
        // intent exists.
        toolbar.addItem("gd_action_bar_locate", R.id.action_bar_locate, GOTextManager.from(getContext()).getString(100600));
    }

    @Override
    public void onToolbarItemSelected(View v, int itemId) {
        switch (itemId) {
            case R.id.action_bar_locate:
                if (mapIntent != null) {
                    startActivity(mapIntent);
                }
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // Rows that the adapter reports as disabled are ignored.
        if (adapter != null && adapter.isEnabled(position)) {
            GODatabaseHashMap showInfos = (GODatabaseHashMap) adapter.getItem(position);

            if (showInfos != null) {
                // The detail screen class comes from the row's ObjectType and receives ObjectId,
                // so it opens the underlying object, not the ShowsExtended row Id.
                int goeventType = showInfos.getInt("ObjectType");
                Bundle args = new Bundle();
                args.putInt("com.allevan.android.goevent.extra.GOEVENT_ID", showInfos.getInt("ObjectId"));
                args.putInt("com.allevan.android.goevent.extra.GOEVENT_TYPE", goeventType);
                startFragment(this, DetailViewConfiguration.getDetailClassForType(goeventType), args);
            }
        }

    }

    @Override
    public void onSelectSortOrder(GOSortOrderView.GOSortOrderItem sortOrder) {
        // Clearing the adapter makes the next updateItems build a fresh one and hand it to
        // setItems.
        adapter = null;
        provider.setSortOrder(sortOrder);
        provider.run();
    }

    @Override
    public void onSelectTagFilter() {
        adapter = null;
        provider.run();
    }

    @Override
    public void onDataLoaded(ArrayList<GOUtils.BaseType> data) {
        // Null or empty results skip the map setup, but updateItems still runs.
        if (data != null && data.size() > 0) {
            double venueLatitude = 0;
            double venueLongitude = 0;
            Bundle mapBundle = new Bundle();

            // A map registered for the venue takes precedence: the intent opens that map focused
            // on the venue. Only without one are the coordinates taken from the rows, which all
            // belong to this venue because the query filters on its id.
            Map map = GOMapManager.from(getContext()).getMapForVenueId(this.venueId);


            if (map == null) {
                GODatabaseHashMap objectSelected = null;
                // Stops at the first GODatabaseHashMap row; rows of any other BaseType are passed
                // over.
                for (int i = 0; (objectSelected == null) && (i < data.size()); i++) {
                    GOUtils.BaseType object = data.get(i);
                    // look for the first object that is really in the list
                    objectSelected =
                        object instanceof GODatabaseHashMap
                            ? (GODatabaseHashMap) object
                            : null;
                }
                if (objectSelected != null) {
                    venueLatitude = objectSelected.getDouble("Latitude");
                    venueLongitude = objectSelected.getDouble("Longitude");
                    // A zero in either coordinate counts as no location. For example, latitude
                    // 48.85 with longitude 0 adds nothing, so the bundle stays empty and no intent
                    // is built.
                    if (venueLatitude != 0 && venueLongitude != 0) {
                        mapBundle.putSerializable("com.allevan.android.goevent.fragment.ARGS_VENUE_INFOS", new GOMarker.VenueInfos(venueLatitude, venueLongitude, this.venueId, objectSelected.getString("VenueTitle"), objectSelected.getString("VenueSubtitle"), objectSelected.getString("PhotoSuffix")));
                    }
                }
            } else {
                mapBundle.putInt("com.allevan.android.goevent.fragment.ARGS_MAP_ID", map.getId());
                mapBundle.putInt("com.allevan.android.goevent.fragment.ARGS_FOCUSED_VENUE_ID", this.venueId);
            }
            if (!hideLocateOnMap) {
                // An empty bundle means there is neither a map nor coordinates to show.
                if (mapBundle.size() > 0) {
                    mapIntent = FeatureHelper.createModalFragmentActivity(getContext(), GoogleMapFragment.class, mapBundle);
                }
            }

            toolbar.findViewById(R.id.action_bar_locate).setVisibility(mapIntent == null ? View.GONE : View.VISIBLE);
            toolbar.updateVisibility();
        }

        // Runs for empty results as well, so the list always reflects the latest load.
        updateItems(data);

    }

    @Override
    public void onDataLoadedWithError() {
        // On error the list is emptied; on the first load the adapter is built over a null list.
        updateItems(null);
    }

    /**
     * The first call creates the adapter and passes it to setItems. Later calls keep the same
     * adapter, replace its contents, and call setItems without an adapter.
     */
    private void updateItems(ArrayList<GOUtils.BaseType> data) {
        if (adapter == null) {
            // Loader is finished and simpleList is not create yet
            adapter = new VenueScheduleAdapter(getContext(), data, adapterHandler);

            setItems(getView(), data, adapter, null);
        } else {
            adapter.clear();
            if (data != null) {
                adapter.addAll(data);
            }
            adapter.notifyDataSetChanged();
            setItems(getView(), data, null);
        }
    }

    @Override
    public String getMetricsViewName() {
        // Without arguments the view is named NO_ANALYTICS. With arguments but no id the name is
        // /schedule/venue/-1, and id 42 gives /schedule/venue/42.
        if (getArguments() == null) {
            return "NO_ANALYTICS";
        }

        return String.format(Locale.US, "/schedule/venue/%s",
            getArguments().getInt(EXTRA_VENUE_ID, -1));
    }
}
