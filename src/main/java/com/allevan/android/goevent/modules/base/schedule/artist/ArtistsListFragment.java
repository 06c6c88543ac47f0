/*
 * Lists the schedule's artists and refreshes the list when data, sort order, tag filter or
 * favorites change. An ArtistsListProvider is created in onCreate with this fragment, and its
 * results come back through onDataLoaded or onDataLoadedWithError into updateAdapter. Choosing a
 * sort order or tag filter sets the adapter to null and reruns the provider, so the next result
 * builds a new adapter instead of refilling the old one. Favorite changes reach the fragment
 * through the favorite manager and are posted to uiHandler to redraw the rows. Row 0 of the list
 * starts an artist search, and the other rows open the artist detail screen.
 */
package com.allevan.android.goevent.modules.base.schedule.artist;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;

import com.allevan.android.goevent.derivation.Config_Android;
import com.allevan.android.goevent.derivation.Constants;
import com.allevan.android.goevent.derivation.DetailViewConfiguration;
import com.allevan.android.goevent.goframework.GOScheduleListFragment;
import com.allevan.android.goevent.goframework.list.AlphaHeaderChecker;
import com.allevan.android.goevent.goframework.list.HeaderChecker;
import com.allevan.android.goevent.goframework.manager.GOConfigManager;
import com.allevan.android.goevent.goframework.manager.GOFavoriteManager;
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
import com.allevan.android.goevent.modules.search.SearchActivity;
import com.allevan.android.goevent.root.mobile.MainMobileActivity;

import java.util.ArrayList;
import java.util.Locale;

public class ArtistsListFragment extends GOScheduleListFragment implements AdapterView.OnItemClickListener, GOFavoriteManager.FavoriteListener,
        DataProvider.DataProviderListener {

    /**
     * Sorts alphabetically by Title, then by Subtitle, with the localized collation so the order
     * follows the device locale. The header checker reads the same Title column that the rows are
     * sorted by.
     */
    private final static GOSortOrderView.GOSortOrderItem SORT_ORDER_TITLE = new GOSortOrderView.GOSortOrderItem(50903, "Title COLLATE LOCALIZED ASC, Subtitle COLLATE LOCALIZED ASC", new GOSortOrderView.HeaderCheckerProvider() {
        @Override
        public HeaderChecker<?> getHeaderChecker(Cursor cursor) {
            return new AlphaHeaderChecker(cursor, "Title");
        }
    });
    /**
     * Rows with a SortOrder come first in ascending order, and rows without one come last.
     * 'SortOrder IS NULL' is 0 for set values and 1 for null, so the values 2, null, 1 come out as
     * 1, 2, null. No header checker is supplied for this order.
     */
    private final static GOSortOrderView.GOSortOrderItem SORT_ORDER_MANUAL = new GOSortOrderView.GOSortOrderItem(50904, "SortOrder IS NULL ASC, SortOrder ASC");

    /**
     * Null until the first load arrives, and set back to null on every sort or filter change.
     * updateAdapter uses that null to choose between building a new adapter and refilling this
     * one.
     */
    private GOAdSimpleArrayAdapter adapter;
    private GOFavoriteManager favoriteManager;
    /**
     * Both handlers use the no-argument constructor, so they post to the looper of the thread that
     * constructs the fragment.
     */
    private Handler uiHandler = new Handler();
    private Handler adapterHandler = new Handler();

    @Override
    protected GOSortOrderView.GOSortOrderItem[] getSortOrders(Context context) {
        // The title order is always offered and always comes first. The manual order is added only
        // when the schedule_artist_with_sort_orders config flag is true.
        if(GOConfigManager.from(context).getBoolean("schedule_artist_with_sort_orders"))
            return new GOSortOrderView.GOSortOrderItem[]{SORT_ORDER_TITLE, SORT_ORDER_MANUAL};
        return new GOSortOrderView.GOSortOrderItem[]{SORT_ORDER_TITLE};
    }

    @Override
    protected AbstractScheduleTagFormatter createListTagFormatterInstance(Context context, AbstractScheduleTagFormatter.OnTagFormatterListener listener) {
        final Bundle args = getArguments();
        // The restricted key wins when both the restricted and exclude keys are present.
        if(args != null && args.containsKey("com.allevan.android.goevent.goframework.args.RESTRICTED_TAG_IDS")) // Restricted mode
            return new ListRestrictedTagFormatter(context, listener, args.getIntArray("com.allevan.android.goevent.goframework.args.RESTRICTED_TAG_IDS"), GOUtils.BaseType.ARTIST, 51301);
        // Bundle.getIntArray returns null for a missing key, so FILTER_TAG_IDS may be absent here
        // while the exclude list is still applied.
        if(args != null && args.containsKey("com.allevan.android.goevent.goframework.args.EXCLUDE_TAG_IDS")) // Filtered mode
            return new ListFilteredTagFormatter(context, listener, args.getIntArray("com.allevan.android.goevent.goframework.args.FILTER_TAG_IDS"),
                    args.getIntArray("com.allevan.android.goevent.goframework.args.EXCLUDE_TAG_IDS"), GOUtils.BaseType.ARTIST, 51301);
        // Reached with no arguments, which gives a null filter list, or with arguments that hold
        // neither key, in which case FILTER_TAG_IDS is still read and may be null.
        return new ListFilteredTagFormatter(context, listener, args != null ? args.getIntArray("com.allevan.android.goevent.goframework.args.FILTER_TAG_IDS") : null, GOUtils.BaseType.ARTIST, 51301); // Default mode
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Paired with the removal in onDestroy, so the fragment hears favorite changes for its
        // whole lifetime.
        getFavoriteManager().addFavoriteListener(this);

        // The provider is given this fragment, which onDestroy later removes as its listener.
        provider = new ArtistsListProvider(getActivity(), this);
    }

    @Override
    protected void tagFormatterInitialized(ListTagFormatter formatter, View layoutView) {
        super.tagFormatterInitialized(formatter, layoutView);
        // The adapter is still null here if no data has loaded yet, and it is passed on as is.
        initViews(layoutView, (AbstractScheduleTagFormatter) formatter, true, adapter, true);
    }

    @Override
    public void onFavoriteChanged(boolean favorite) {
        // The redraw is deferred to uiHandler and the conditions are checked again when it runs,
        // because by then the fragment may have lost its activity or its adapter.
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                if (getActivity() != null && adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters from both the favorite manager and the provider so that neither calls back
        // into a destroyed fragment, then drops the provider.
        getFavoriteManager().removeFavoriteListener(this);
        provider.removeListener(this);
        provider = null;
    }

    private GOFavoriteManager getFavoriteManager() {
        // Built on first use from the current context and cached, so onCreate and onDestroy work
        // with the same instance.
        if (favoriteManager == null)
            favoriteManager = GOFavoriteManager.from(getContext());
        return favoriteManager;
    }

    /**
     * The first row triggers a search; the other rows open the artist detail.
     */
    @Override
    public void onItemClick(AdapterView<?> l, View v, int position, long id) {
        if(adapter == null)
            return ;
        if(position == 0) {
            onSearchRequested();
        } else {
            // List positions are one ahead of adapter positions because row 0 is the search row,
            // so a tap on position 3 reads adapter item 2. That item's Id column becomes the
            // detail screen's id argument.
            final GODatabaseHashMap item = (GODatabaseHashMap) adapter.getItem(position - 1);

            final Bundle args = new Bundle();
            args.putInt("com.allevan.android.goevent.extra.GOEVENT_ID", item.getInt("Id"));
            args.putInt("com.allevan.android.goevent.extra.GOEVENT_TYPE", GOUtils.BaseType.ARTIST);
            startFragment(this, DetailViewConfiguration.getDetailClassForType(GOUtils.BaseType.ARTIST), args);
        }
    }

    @Override
    public boolean onSearchRequested() {
        final Bundle appData = new Bundle();
        appData.putInt("com.allevan.android.goevent.extra.SEARCH_TYPE", SearchActivity.SearchType.ARTIST);

        // Starts the activity's search with no initial query and with global search off. The
        // artist search type travels with the request in appData.
        getActivity().startSearch(null, false, appData, false);
        // Returning true reports the search request as handled.
        return true;
    }

    @Override
    public void onSelectSortOrder(GOSortOrderView.GOSortOrderItem item) {
        super.onSelectSortOrder(item);
        // Clearing the adapter makes the next updateAdapter build a new one. The sort order is set
        // before run so that this load already uses it.
        adapter = null;
        provider.setSortOrder(item);
        provider.run();
    }

    @Override
    public void onSelectTagFilter() {
        // Same reset as a sort change, but the provider reruns with its current sort order.
        adapter = null;
        provider.run();
    }

    @Override
    public void onDataLoaded(ArrayList<GOUtils.BaseType> data) {
        updateAdapter(data);
    }

    @Override
    public void onDataLoadedWithError() {
        // An error is treated as an empty result: a new adapter gets a null list, and an existing
        // adapter is cleared and left empty.
        updateAdapter(null);
    }

    private void updateAdapter(ArrayList<GOUtils.BaseType> data) {
        // The first load, or the first load after a reset, builds an adapter and hands it to
        // setItems. Later loads reuse that adapter: they clear it, refill it only when data is
        // non-null, notify it, then call setItems without an adapter argument.
        if(adapter == null) {
            adapter = new ArtistsListAdapter(getActivity(), data, adapterHandler);
            setItems(getView(), data, adapter, null);
        } else {
            adapter.clear();
            if(data != null)
                adapter.addAll(data);
            adapter.notifyDataSetChanged();
            setItems(getView(), data, null);
        }
    }

    @Override
    public String getMetricsViewName() {
        // Always yields "/schedule/artists". Locale.US keeps the formatting independent of the
        // device locale.
        return String.format(Locale.US, "/schedule/%s", "artists");
    }

    /**
     * Non-static, so its callbacks can reach the fragment's getActivity.
     */
    private class ArtistsListAdapter extends GOAdSimpleArrayAdapter implements GOListViewCellFavorite.FavoriteCellListener {

        public ArtistsListAdapter(Context context, ArrayList<GOUtils.BaseType> list, Handler handler) {
            super(context, list, handler);
        }

        @Override
        protected GOListViewCell instanciateView(Context context, int viewType) {
            // Favorite cells are used only in the ArtistEvent favorite mode. The adapter itself is
            // the cell's listener, so onFavoriteAdded below receives the cell's events.
            if(Config_Android.Features.Favorite.MODE == Constants.FavoriteMode.ArtistEvent)
                return new GOListViewCellFavorite(context, this);
            return super.instanciateView(context, viewType);
        }

        @Override
        public void bindView(Context context, View view, int position, int type) {
            super.bindView(context, view, position, type);

            // Runs after the base binding. Only favorite cells backed by a GODatabaseHashMap get
            // the artist's Title and Id, and other rows keep what the base class bound.
            if(view instanceof GOListViewCellFavorite) {
                final Object item = getItem(position);
                if(item instanceof GODatabaseHashMap) {
                    final GODatabaseHashMap artist = (GODatabaseHashMap) item;
                    ((GOListViewCellFavorite) view).setObjectInfo(artist.getString("Title"), artist.getInt("Id"), GOUtils.BaseType.ARTIST);
                }
            }
        }

        @Override
        public void onFavoriteAdded() {
            // Only a MainMobileActivity host is told that a favorite was switched on. With no
            // activity, or with any other host, the event is dropped.
            if(getActivity() == null || !(getActivity() instanceof MainMobileActivity))
                return ;
            ((MainMobileActivity)getActivity()).onFavoriteToggledOn();
        }

    }

}
