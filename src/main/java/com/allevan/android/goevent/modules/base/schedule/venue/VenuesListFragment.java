/*
 * Shows the schedule's venues sorted by title or by distance from the device, and opens a venue's
 * detail screen or its schedule when a row is tapped. The distance order is offered only when the
 * config flag "schedule_venue_with_coordinates" is true. A VenuesListProvider created in
 * onCreateView loads the rows and reports back through onDataLoaded, which creates or refills a
 * single adapter. In distance order, loading follows location callbacks: the fragment registers
 * with GOLocationManager, and update runs the provider only on STATE_LOCATION, showing a loading
 * or error view for other states. The last state is kept so that onSelectTagFilter can show it
 * again.
 */
package com.allevan.android.goevent.modules.base.schedule.venue;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.allevan.android.goevent.R;
import com.allevan.android.goevent.derivation.DetailViewConfiguration;
import com.allevan.android.goevent.gcframework.widget.StatefulView;
import com.allevan.android.goevent.goframework.GOScheduleListFragment;
import com.allevan.android.goevent.goframework.manager.GOConfigManager;
import com.allevan.android.goevent.goframework.manager.GOLocationManager;
import com.allevan.android.goevent.goframework.manager.GOTextManager;
import com.allevan.android.goevent.goframework.model.GODatabaseHashMap;
import com.allevan.android.goevent.goframework.provider.DataProvider;
import com.allevan.android.goevent.goframework.sqlite.SQLiteColumns;
import com.allevan.android.goevent.goframework.tag.AbstractScheduleTagFormatter;
import com.allevan.android.goevent.goframework.tag.ListTagFormatter;
import com.allevan.android.goevent.goframework.tag.filtered.ListFilteredTagFormatter;
import com.allevan.android.goevent.goframework.tag.restricted.ListRestrictedTagFormatter;
import com.allevan.android.goevent.goframework.util.GOUtils;
import com.allevan.android.goevent.goframework.widget.adapter.GOAdSimpleArrayAdapter;
import com.allevan.android.goevent.goframework.widget.sort.GOSortOrderView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The same instance is registered as the provider's listener and as the location manager's
 * tracking listener.
 */
public class VenuesListFragment extends GOScheduleListFragment
  implements AdapterView.OnItemClickListener, GOLocationManager.LocationSimpleListener, DataProvider.DataProviderListener {

  /**
   * The distance order below is told apart by its title id 50902, which onSelectSortOrder,
   * onDataLoaded and the provider compare against.
   */
  private static final GOSortOrderView.GOSortOrderItem	titleSortOrder	= new GOSortOrderView.GOSortOrderItem(50903, "Title COLLATE LOCALIZED ASC, Subtitle COLLATE LOCALIZED ASC");

  /**
   * Its order clause names VenueDistance, which the provider's query sets to 0 on every row, so
   * the provider does the real distance ordering in memory.
   */
  private static final GOSortOrderView.GOSortOrderItem	distanceSortOrder	= new GOSortOrderView.GOSortOrderItem(50902, "VenueDistance");

  /**
   * Set to null whenever the sort order or tag filter changes, so the next updateAdapter builds a
   * new VenuesAdapter and passes it to setItems instead of refilling the old one.
   */
  private GOAdSimpleArrayAdapter	adapter;
  private GOLocationManager	locationManager;
  /**
   * Created on the thread that builds the fragment, and handed to every VenuesAdapter.
   */
  private Handler	handler	= new Handler();

  /**
   * Last state that update stored; it starts at STATE_WAITING, so a tag filter change before any
   * location callback shows the loading view.
   */
  private int	state	= GOLocationManager.STATE_WAITING;

	@Override
	protected GOSortOrderView.GOSortOrderItem[] getSortOrders(Context context) {
	    // When the flag is off only the title order is returned.
	    return GOConfigManager.from(context).getBoolean("schedule_venue_with_coordinates") ? new GOSortOrderView.GOSortOrderItem[] { titleSortOrder, distanceSortOrder } : new GOSortOrderView.GOSortOrderItem[] { titleSortOrder };
	  }

  /**
   * Checks the argument keys in order: restricted ids first, then exclusion ids with any filter
   * ids, then filter ids alone. With no arguments or none of these keys, the default formatter
   * limits venues to those with can_associate_shows = 1. Every formatter gets the venue base type
   * and 51301.
   */
  protected AbstractScheduleTagFormatter createListTagFormatterInstance(Context context, AbstractScheduleTagFormatter.OnTagFormatterListener listener)
  {
    Bundle args = getArguments();
    if ((args != null) && (args.containsKey("com.allevan.android.goevent.goframework.args.RESTRICTED_TAG_IDS")))
    {
      return new ListRestrictedTagFormatter(context, listener, args.getIntArray("com.allevan.android.goevent.goframework.args.RESTRICTED_TAG_IDS"), GOUtils.BaseType.VENUE, 51301);
    }if ((args != null) && (args.containsKey("com.allevan.android.goevent.goframework.args.EXCLUDE_TAG_IDS")))
    {
      return new ListFilteredTagFormatter(context, listener, args.getIntArray("com.allevan.android.goevent.goframework.args.FILTER_TAG_IDS"), args.getIntArray("com.allevan.android.goevent.goframework.args.EXCLUDE_TAG_IDS"), GOUtils.BaseType.VENUE, 51301);
    }if ((args != null) && (args.containsKey("com.allevan.android.goevent.goframework.args.FILTER_TAG_IDS")))
    {
      return new ListFilteredTagFormatter(context, listener, args.getIntArray("com.allevan.android.goevent.goframework.args.FILTER_TAG_IDS"), GOUtils.BaseType.VENUE, 51301);
    }

    return new VenueCanAssociateShowsTagFormatter(context, listener, null, GOUtils.BaseType.VENUE, 51301);
  }

  public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState)
  {
    View ret = super.onCreateView(inflater, container, savedInstanceState);

    // The manager is fetched whatever the sort order, because onDestroyView and onSelectSortOrder
    // use it without a null check.
    this.locationManager = GOLocationManager.from(getActivity());

    // A restored distance selection starts tracking at once, so a location callback can trigger
    // the first load.
    if (getSelectedSortOrder() == distanceSortOrder) {
      this.locationManager.startTrackingPosition(this);
    }
    // Within this class run is called from onSelectSortOrder, onSelectTagFilter and update on
    // STATE_LOCATION.
    this.provider = new VenuesListProvider(getActivity(), this);

    return ret;
  }

  protected void tagFormatterInitialized(ListTagFormatter tagFormatter, View layout)
  {
    super.tagFormatterInitialized(tagFormatter, layout);

    // The adapter passed here is still null until the first load completes.
    initViews(layout, (AbstractScheduleTagFormatter)tagFormatter, true, this.adapter, false);
  }

  public void onDestroyView()
  {
    super.onDestroyView();

    // Tracking is stopped only if this instance is registered, which is the case only when
    // distance order was selected.
    if (this.locationManager.isTrackingPosition(this)) {
      this.locationManager.stopTrackingPosition(this);
    }

    // After this the provider no longer reports to the fragment, and the field is null, so no
    // provider call may follow.
    this.provider.removeListener(this);
    this.provider = null;
  }

  public void onItemClick(AdapterView<?> parent, View v, int position, long id)
  {
    if ((this.adapter != null) && (this.adapter.isEnabled(position))) {
      GODatabaseHashMap item = (GODatabaseHashMap)this.adapter.getItem(position);
      Bundle args = new Bundle();

      // DetailViewType is computed in the provider's query from whether the venue has links, a
      // description or a photo. A row matching neither type does nothing on tap.
      if (item != null)
        if (item.getInt("DetailViewType") == SQLiteColumns.Venue.DetailType.DETAIL.getType()) {
          args.putInt("com.allevan.android.goevent.extra.GOEVENT_ID", item.getInt("Id"));
          args.putInt("com.allevan.android.goevent.extra.GOEVENT_TYPE", GOUtils.BaseType.VENUE);
          startFragment(this, DetailViewConfiguration.getDetailClassForType(GOUtils.BaseType.VENUE), args);
        } else if (item.getInt("DetailViewType") == SQLiteColumns.Venue.DetailType.SCHEDULE.getType()) {
          args.putInt("com.allevan.android.goevent.extra.VENUE_ID", item.getInt("Id"));
          // NbObjects is the venue's count of shows, so HAS_DATA is false for a venue with no
          // shows.
          args.putBoolean("com.allevan.android.goevent.extra.HAS_DATA", item.getInt("NbObjects") > 0);
          startFragment(this, VenueScheduleListFragment.class, args);
        }
    }
  }

  public void onSelectSortOrder(GOSortOrderView.GOSortOrderItem sortOrder)
  {
    super.onSelectSortOrder(sortOrder);
    // The next load builds a new adapter instead of refilling the rows of the previous order.
    this.adapter = null;

    View layout = getView();

    // The provider needs the new order before it runs, whether it runs below or from a later
    // location update, because its onDataReady branches on the order's title id.
    this.provider.setSortOrder(sortOrder);

    // For distance order the provider is not run here. Loading waits for a location callback,
    // which reaches update with STATE_LOCATION.
    if (sortOrder.mTitleId == 50902) {
      // Distance order sets its own error title and loading text; the title branch puts back 112
      // and 110.
      if (layout != null) {
        StatefulView stateful = (StatefulView)layout.findViewById(R.id.stateful_view);
        stateful.setErrorTitle(GOTextManager.from(layout.getContext()).getString(50703));
        stateful.setLoadingText(GOTextManager.from(layout.getContext()).getString(101300));
      }

      this.locationManager.startTrackingPosition(this);
    } else {
      if (layout != null) {
        StatefulView stateful = (StatefulView)layout.findViewById(R.id.stateful_view);
        stateful.setErrorTitle(GOTextManager.from(layout.getContext()).getString(112));
        stateful.setLoadingText(GOTextManager.from(layout.getContext()).getString(110));
      }

      this.locationManager.stopTrackingPosition(this);
      // Title order needs no location, so it loads at once.
      this.provider.run();
    }
  }

  public void onSelectTagFilter()
  {
    // Forces a new adapter, as onSelectSortOrder does.
    this.adapter = null;

    // Without a last location the distance sort cannot run. The stored state is shown instead, and
    // STATE_LOCATION is turned into STATE_NO_LOCATION so it falls to the error branch rather than
    // running the provider.
    if ((getSelectedSortOrder() == distanceSortOrder) && (this.locationManager.getLastLocation() == null)) {
      if (this.state == GOLocationManager.STATE_LOCATION) {
        this.state = GOLocationManager.STATE_NO_LOCATION;
      }
      update(this.state, null);
    } else {
      this.provider.run();
    }
  }

  /**
   * Nothing happens, and the stored state is not updated, when the fragment has no view.
   * STATE_WAITING hides the list and shows loading, STATE_LOCATION reloads through the provider,
   * and any other state hides the list and shows the error title 50703, the same title used for
   * distance order.
   */
  public void update(int state, Location lastLocation)
  {
    View layout = getView();

    if (layout != null) {
      switch (state) {
      case GOLocationManager.STATE_WAITING:
        layout.findViewById(android.R.id.list).setVisibility(View.GONE);

        StatefulView stateful = (StatefulView)layout.findViewById(R.id.stateful_view);
        stateful.setVisibility(View.VISIBLE);
        stateful.setState(StatefulView.STATE_LOADING);
        break;
      case GOLocationManager.STATE_LOCATION:
        this.provider.run();
        break;
      default:
        layout.findViewById(android.R.id.list).setVisibility(View.GONE);

        stateful = (StatefulView)layout.findViewById(R.id.stateful_view);
        stateful.setVisibility(View.VISIBLE);
        stateful.setErrorTitle(GOTextManager.from(layout.getContext()).getString(50703));
        stateful.setState(StatefulView.STATE_ERROR);
        break;
      }
      // Saved only after the view is updated, so onSelectTagFilter can show this state again.
      this.state = state;
    }
  }

  /**
   * Passed to every setItems call; it returns false whatever the data.
   */
  private boolean shouldShowEmptyView()
  {
    return false;
  }

  public String getMetricsViewName()
  {
    // Yields "/schedule/venues"; Locale.US keeps the result independent of the device locale.
    return String.format(Locale.US, "/schedule/%s", "venues");
  }

  /**
   * In distance order an empty list triggers the error view, for example when the provider had no
   * location and cleared every row. The adapter is still updated with the empty list afterwards.
   */
  public void onDataLoaded(ArrayList<GOUtils.BaseType> data)
  {
    if (getSelectedSortOrder().mTitleId == 50902) {
      if ((data != null) && (data.size() == 0)) {
        update(GOLocationManager.STATE_NO_LOCATION, null);
      }
    }
    updateAdapter(data);
  }

  public void onDataLoadedWithError() {
    // A failed load is handled like no data: the adapter is created empty or emptied.
    updateAdapter(null);
  }

  /**
   * The first load after a reset creates the adapter and passes it to setItems. Later loads clear
   * and refill the same adapter, notify it, and call the setItems overload without an adapter.
   */
  private void updateAdapter(ArrayList<GOUtils.BaseType> data) {
    if (this.adapter == null) {
      this.adapter = new VenuesAdapter(getContext(), data, this.handler);
      setItems(getView(), data, this.adapter, null, shouldShowEmptyView());
    } else {
      this.adapter.clear();
      if (data != null) {
        this.adapter.addAll(data);
      }
      this.adapter.notifyDataSetChanged();
      setItems(getView(), data, null, shouldShowEmptyView());
    }
  }

  /**
   * Shows each row's distance from the device in the second subtitle when distance order is
   * selected.
   */
  private class VenuesAdapter extends GOAdSimpleArrayAdapter
  {
    public VenuesAdapter(Context context, List data, Handler handler)
    {
      super(context, data, handler);
    }
    /**
     * The distance is computed from the location current when the cell text is requested, which
     * can differ from the location the provider sorted by.
     */
    protected String getCellSubtitle2(GODatabaseHashMap obj) {
      String result;
      // Example: 1500 m prints 1.5 through text 51701, 800 m prints 800 through 51702, and
      // anything over 50000 m uses the fixed text 51700. Distances are truncated to whole metres
      // first. Without a known location the row keeps the plain subtitle.
      if (VenuesListFragment.this.getSelectedSortOrder() == VenuesListFragment.distanceSortOrder && VenuesListFragment.this.locationManager.getLastLocation() != null) {
        double objLat = obj.getDouble("Latitude");
        double objLng = obj.getDouble("Longitude");
        Location myLocation = VenuesListFragment.this.locationManager.getLastLocation();
        float[] results = new float[2];
        Location.distanceBetween(myLocation.getLatitude(), myLocation.getLongitude(), objLat, objLng, results);

        int value = (int)results[0];
        if (value > 50000) {
          result = GOTextManager.from(getContext()).getString(51700);
        } else if (value > 1000) {
          // Dividing by 1000.0F passes a float to the format. Exactly 1000 m is not above 1000, so
          // it uses the metre text.
          result = String.format(Locale.US, GOTextManager.from(getContext()).getString(51701), value / 1000.0F);
        } else {
          result = String.format(Locale.US, GOTextManager.from(getContext()).getString(51702), value);
        }

      }
      else
      {
        result = super.getCellSubtitle2(obj);
      }
      return result;
    }
  }

  /**
   * Default formatter when the arguments carry no tag ids.
   */
  public class VenueCanAssociateShowsTagFormatter extends ListFilteredTagFormatter
  {
    public VenueCanAssociateShowsTagFormatter(Context context, AbstractScheduleTagFormatter.OnTagFormatterListener listener, int[] includeIds, int scheduleType, int scheduleTitleId)
    {
      super(context, listener, includeIds, scheduleType, scheduleTitleId);
    }

    public void appendRequestExpression(StringBuilder request)
    {
      super.appendRequestExpression(request);

      // The condition is appended only when mCurrentTag is null; otherwise the request holds only
      // the parent's expression.
      if (this.mCurrentTag == null)
        request.append("Venues.").append("can_associate_shows").append(" = ").append(1);
    }

    public void appendTagListRequestFirstExpression(StringBuilder request)
    {
      super.appendTagListRequestFirstExpression(request);

      // Unlike appendRequestExpression, this appends the condition whatever the current tag.
      request.append("Venues.").append("can_associate_shows").append(" = ").append(1);
    }
  }
}
