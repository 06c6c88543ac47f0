/*
 * Shows either one map, chosen by id or else by lowest sort order, or a single venue from its
 * serialized infos, inside a MapView stacked above a footer that starts hidden. Nothing is drawn
 * until onMapReady stores the GoogleMap. It then adds the overlay tiles, the venue pins from a
 * database query joined with the map's venue locations, and the saved personal markers. Marker
 * taps, long presses, the initial focus and search answers all go through select, which keeps at
 * most one selected marker, recentres the camera and refills the footer. googleMap and both marker
 * lists are valid only between onMapReady and onDestroyView.
 */
package com.allevan.android.goevent.modules.googlemap;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.allevan.android.goevent.R;
import com.allevan.android.goevent.Requests;
import com.allevan.android.goevent.derivation.DetailViewConfiguration;
import com.allevan.android.goevent.derivation.FeatureHelper;
import com.allevan.android.goevent.gcframework.sqlite.GCCursor;
import com.allevan.android.goevent.gcframework.sqlite.GCSQLiteUtils;
import com.allevan.android.goevent.gcframework.widget.GCToolbar;
import com.allevan.android.goevent.goframework.GODetailsIntent;
import com.allevan.android.goevent.goframework.GOFragment;
import com.allevan.android.goevent.goframework.manager.GOTagManager;
import com.allevan.android.goevent.goframework.manager.GOTextManager;
import com.allevan.android.goevent.goframework.manager.map.GOMapManager;
import com.allevan.android.goevent.goframework.manager.map.model.Map;
import com.allevan.android.goevent.goframework.manager.map.model.VenueLocation;
import com.allevan.android.goevent.goframework.search.venue.SearchableVenue;
import com.allevan.android.goevent.goframework.sqlite.GOSQLiteProvider;
import com.allevan.android.goevent.goframework.sqlite.SQLiteColumns;
import com.allevan.android.goevent.goframework.util.GOUtils;
import com.allevan.android.goevent.modules.base.schedule.venue.VenueScheduleListFragment;
import com.allevan.android.goevent.modules.search.SearchActivity;
import com.allevan.android.goevent.modules.search.SearchAdapter;
import com.allevan.android.goevent.root.mobile.MainMobileActivity;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.google.android.gms.maps.model.TileProvider;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * A map of the festival site: the venues located on it as pins coloured by their tag, the map's
 * own tiles over the Google map, and the user's personal markers (a long press adds one; the
 * toolbar removes the selected one). A tapped pin is selected and its venue shown in the footer,
 * whose tap opens the venue's detail or schedule. The toolbar's search lists the map's venues in
 * SearchActivity; the venue picked there is selected when the map shows again.
 * Arguments: a map id (default: the first map) and the venue to select, or one venue alone.
 */
public class GoogleMapFragment extends GOFragment implements OnMapReadyCallback, GoogleMap.OnMarkerClickListener,
        GoogleMap.OnMapLongClickListener, GCToolbar.OnToolbarItemSelectedListener {

    /**
     * When present, onCreate skips the map lookup entirely, so map stays null and only this one
     * venue is shown.
     */
    public static final String ARGS_VENUE_INFOS = "com.allevan.android.goevent.fragment.ARGS_VENUE_INFOS";
    /**
     * A missing or unknown id falls back to the map with the lowest sort order.
     */
    public static final String ARGS_MAP_ID = "com.allevan.android.goevent.fragment.ARGS_MAP_ID";
    /**
     * onMapReady selects the venue pin with this id. The default of -1 is used when none is given.
     */
    public static final String ARGS_FOCUSED_VENUE_ID = "com.allevan.android.goevent.fragment.ARGS_FOCUSED_VENUE_ID";

    /** The camera's zoom on a map, about a festival site. */
    private static final float DEFAULT_ZOOM = 15;
    /**
     * Width and height in pixels declared for every overlay Tile; the bytes read from the stream
     * are passed on unchanged.
     */
    private static final int TILE_SIZE = 256;

    /** The map shown, null when one venue is shown alone. */
    private Map map;
    /**
     * Non-null only in single-venue mode, which is exactly when map is null.
     */
    private GOMarker.VenueInfos venueInfos;
    /**
     * In single-venue mode onMapReady overwrites this with the marker's own venue id, so that the
     * venue is always selected.
     */
    private int focusedVenueId;

    private MapView mapView;
    private FrameLayout footer;
    private GCToolbar toolbar;
    private GoogleMap googleMap;
    /**
     * Filled by onMapReady and emptied by onDestroyView, because the markers belong to the
     * GoogleMap of the current view.
     */
    private final List<GOMarker> venueMarkers = new ArrayList<>();
    private final List<GOPersonalMarker> personalMarkers = new ArrayList<>();
    /**
     * At most one marker, venue or personal. It is null before the first selection and after a
     * personal marker is removed.
     */
    private GOMarker selected;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no arguments every lookup below takes its default: no venue infos, focus -1 and map
        // id -1.
        final Bundle args = getArguments() != null ? getArguments() : new Bundle();
        venueInfos = (GOMarker.VenueInfos) args.getSerializable(ARGS_VENUE_INFOS);
        focusedVenueId = args.getInt(ARGS_FOCUSED_VENUE_ID, -1);
        if (venueInfos == null) {
            final GOMapManager manager = GOMapManager.from(getActivity());
            map = manager.getMaps().get(args.getInt(ARGS_MAP_ID, -1));
            // Picks the lowest sort order with a strict comparison, so ties keep the earlier map.
            // For example, sort orders 3, 1, 1 pick the second map. With no maps at all, map stays
            // null and neither branch of onMapReady adds anything.
            if (map == null) {
                for (Map other : manager.getMapsList()) {
                    if (map == null || other.getSortOrder() < map.getSortOrder()) {
                        map = other;
                    }
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final Context context = inflater.getContext();
        final LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        mapView = new MapView(context);
        // Height 0 with weight 1 lets the map take all the height the footer leaves.
        root.addView(mapView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        footer = new FrameLayout(context);
        footer.setBackgroundColor(Color.WHITE);
        // Stays hidden until select first fills it.
        footer.setVisibility(View.GONE);
        footer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openSelectedVenue();
            }
        });
        root.addView(footer, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        toolbar = new GCToolbar(getActivity(), this);
        toolbar.inject(root);
        // Only a map has a list of venues to search; onSearchRequested also returns false without
        // one.
        toolbar.findViewById(R.id.action_bar_search).setVisibility(map != null ? View.VISIBLE : View.GONE);
        // select shows this action only while a personal marker is selected.
        toolbar.findViewById(R.id.action_bar_remove).setVisibility(View.GONE);
        toolbar.updateVisibility();

        // MapView requires its lifecycle to be forwarded: onCreate here, then onResume, onPause
        // and onDestroy below. onCreate must come before getMapAsync.
        mapView.onCreate(savedInstanceState);
        // onMapReady arrives later. Until then googleMap is null, and focusSearchResult in
        // onResume does nothing.
        mapView.getMapAsync(this);
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        mapView.onResume();
        // Returning from SearchActivity resumes the fragment, so an answer it left is applied here
        // if the map is ready, or else later by onMapReady.
        focusSearchResult();
    }

    @Override
    public void onPause() {
        super.onPause();
        mapView.onPause();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The markers die with this GoogleMap. Clearing the lists stops a recreated view, for
        // example one coming back from the back stack, from holding stale or duplicate markers.
        mapView.onDestroy();
        googleMap = null;
        selected = null;
        venueMarkers.clear();
        personalMarkers.clear();
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Stored first because addVenueMarkers, addPersonalMarker and select all draw on
        // this.googleMap.
        this.googleMap = googleMap;
        googleMap.setOnMarkerClickListener(this);
        googleMap.setOnMapLongClickListener(this);
        if (map != null) {
            if (!map.isShowGoogleMap()) {
                // Hides the base map so that only the overlay tiles show.
                googleMap.setMapType(GoogleMap.MAP_TYPE_NONE);
            }
            if (map.isWithOverlay()) {
                // The provider keeps the application context rather than the activity.
                googleMap.addTileOverlay(new TileOverlayOptions().tileProvider(new OverlayTileProvider(getActivity().getApplicationContext(), map.getId())));
                // The zoom range is known once the map's tiles are installed.
                if (map.getMinZoom() > 0) {
                    googleMap.setMinZoomPreference(map.getMinZoom());
                    googleMap.setMaxZoomPreference(map.getMaxZoom());
                }
            }
            // The zoom preferences set above clamp DEFAULT_ZOOM when it falls outside the map's
            // range.
            googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(map.getCenterLatitude(), map.getCenterLongitude()), DEFAULT_ZOOM));
            addVenueMarkers();
            // Saved markers are only drawn here, not recorded again as onMapLongClick does.
            for (GOPersonalMarker saved : map.getPersonalMarkers()) {
                addPersonalMarker(new LatLng(saved.getLatitude(), saved.getLongitude()));
            }
        } else if (venueInfos != null) {
            final GOMarker marker = GOMarker.create(googleMap, venueInfos);
            marker.setSelected(getActivity(), false);
            venueMarkers.add(marker);
            googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(marker.getLatitude(), marker.getLongitude()), DEFAULT_ZOOM));
            // This makes the loop below select the lone marker.
            focusedVenueId = marker.getVenueId();
        }
        // Every matching pin is selected in turn, and select deselects the previous one, so with
        // duplicate ids the last one wins.
        for (GOMarker marker : venueMarkers) {
            if (marker.getVenueId() == focusedVenueId) {
                select(marker);
            }
        }
        // Applies a search answer that arrived before the map was ready.
        focusSearchResult();
    }

    /**
     * Adds a pin for each venue located on the map, where the map places it.
     */
    private void addVenueMarkers() {
        final String venueIds = GOMapManager.from(getActivity()).getVenuesIds(map);
        if (venueIds == null) {
            // No venue ids means the map gets no pins.
            return;
        }
        // Emptying ##TAG_FILTER## lists every venue in venueIds, whatever its tags.
        final Cursor cursor = GCSQLiteUtils.rawQuery(GOSQLiteProvider.getInstance(getActivity()).getDatabase(),
                String.format(Locale.US, Requests.MAPS_LIST_VENUES, null, null, venueIds).replace("##TAG_FILTER##", ""));
        if (cursor == null) {
            return;
        }
        while (cursor.moveToNext()) {
            final int venueId = GCCursor.getInt(cursor, "Id");
            // Every venue the query returns must have a location on this map, because location is
            // dereferenced just below.
            final VenueLocation location = map.getVenueLocations().get(venueId);
            // A venue without a SortOrder gets Integer.MAX_VALUE, the largest possible value.
            final int sortOrder = cursor.isNull(cursor.getColumnIndex("SortOrder")) ? Integer.MAX_VALUE : GCCursor.getInt(cursor, "SortOrder");
            final GOMarker marker = GOMarker.create(googleMap, new GOMarker.VenueInfos(location.getLatitude(), location.getLongitude(), venueId,
                    GCCursor.getString(cursor, "Title"), GCCursor.getString(cursor, "Subtitle"), GCCursor.getString(cursor, "PhotoSuffix"), sortOrder));
            // openSelectedVenue reads the detail type later to choose between the detail screen
            // and the schedule.
            marker.setVenueDetailType(GCCursor.getInt(cursor, "DetailViewType"));
            marker.setLandmark(GCCursor.getInt(cursor, "Landmark") == 1);
            marker.setTag(getVenueTag(GCCursor.getString(cursor, "Tags")));
            marker.setSelected(getActivity(), false);
            venueMarkers.add(marker);
        }
        // Closed only after every row has been read. The early returns above hold no cursor.
        cursor.close();
    }

    /**
     * @param tagIds the venue's tag ids, separated by commas
     * @return the first of them that is a venue tag, or null
     */
    private GOTagManager.VenueTag getVenueTag(String tagIds) {
        if (!TextUtils.isEmpty(tagIds)) {
            // Example: for "4, ,x,9", "4" is looked up first. If it is not a venue tag, the blank
            // and "x" fail the digit test and "9" is looked up next.
            for (String tagId : tagIds.split(",")) {
                final String id = tagId.trim();
                final GOTagManager.VenueTag tag = id.matches("\\d+") ? GOTagManager.from(getActivity()).getVenueTag(Integer.parseInt(id)) : null;
                if (tag != null) {
                    return tag;
                }
            }
        }
        return null;
    }

    private GOPersonalMarker addPersonalMarker(LatLng position) {
        // Needs googleMap and map to be non-null; the new marker carries the map's id.
        final GOPersonalMarker marker = new GOPersonalMarker(googleMap.addMarker(new MarkerOptions().position(position)), map.getId());
        marker.setSelected(getActivity(), false);
        // Listing it lets onMarkerClick find it and onDestroyView clear it.
        personalMarkers.add(marker);
        return marker;
    }

    /**
     * Adds a personal marker where the map was pressed, kept for the next times.
     */
    @Override
    public void onMapLongClick(LatLng point) {
        // Long presses do nothing in single-venue mode.
        if (map != null) {
            final GOPersonalMarker marker = addPersonalMarker(point);
            // addPersonalMarker only draws the marker; this call records it with GOMapManager
            // under the map's id.
            GOMapManager.from(getActivity()).addPersonalMarker(marker, map.getId());
            select(marker);
        }
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        // Venue pins are checked first, then personal markers, each matched by identity with the
        // Maps marker that was tapped.
        final List<GOMarker> markers = new ArrayList<GOMarker>(venueMarkers);
        markers.addAll(personalMarkers);
        for (GOMarker goMarker : markers) {
            if (goMarker.getMarker() == marker) {
                select(goMarker);
                // Returning true suppresses the Maps default of an info window and camera move;
                // select moves the camera itself.
                return true;
            }
        }
        // A marker not created here keeps the default behaviour.
        return false;
    }

    /**
     * Selects the marker instead of the one selected before, and shows it in the footer.
     */
    private void select(GOMarker marker) {
        final Context context = getActivity();
        if (selected != null) {
            // Deselecting the previous marker keeps a single marker drawn as selected.
            selected.setSelected(context, false);
        }
        selected = marker;
        marker.setSelected(context, true);
        // newLatLng recentres the camera without changing the zoom.
        googleMap.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(marker.getLatitude(), marker.getLongitude())));

        // The footer's current cell is passed as the view to reuse, so after the first selection
        // the adapter refills the same view.
        final View cell = new SearchAdapter(context, Collections.singletonList(new SearchableVenue(marker)), getActivity()).getView(0, footer.getChildAt(0), footer);
        // The cast assumes the adapter builds a GoogleMapFooterCell. A personal marker's title is
        // replaced by a GOTextManager string.
        if (marker instanceof GOPersonalMarker) {
            ((GoogleMapFooterCell) cell).getTitleView().setText(GOTextManager.from(context).getString(100601));
        }
        // Only a newly built cell is added, so the footer never holds two cells.
        if (cell.getParent() == null) {
            footer.addView(cell);
        }
        footer.setVisibility(View.VISIBLE);
        // Removing applies only to personal markers, so the action is hidden for venue pins.
        toolbar.findViewById(R.id.action_bar_remove).setVisibility(marker instanceof GOPersonalMarker ? View.VISIBLE : View.GONE);
        toolbar.updateVisibility();
    }

    /**
     * Opens the selected venue's detail or schedule, by its detail type.
     */
    private void openSelectedVenue() {
        // A footer tap with nothing selected, for example after a removal, does nothing.
        if (selected == null) {
            return;
        }
        // Any other detail type leaves screen null, and nothing opens.
        Class<? extends GOFragment> screen = null;
        Bundle args = new Bundle();
        if (selected.getVenueDetailType() == SQLiteColumns.Venue.DetailType.DETAIL.getType()) {
            screen = DetailViewConfiguration.getDetailClassForType(GOUtils.BaseType.VENUE);
            args = GODetailsIntent.createArgs(GOUtils.BaseType.VENUE, selected.getVenueId());
        } else if (selected.getVenueDetailType() == SQLiteColumns.Venue.DetailType.SCHEDULE.getType()) {
            screen = VenueScheduleListFragment.class;
            args.putInt(VenueScheduleListFragment.EXTRA_VENUE_ID, selected.getVenueId());
            args.putBoolean(VenueScheduleListFragment.EXTRA_HAS_DATA, true);
            args.putBoolean("com.allevan.android.goevent.extra.HIDE_LOCATE_ON_MAP", true);
        }
        if (screen != null) {
            // Inside MainMobileActivity the screen is pushed onto its stack; any other host opens
            // it in a modal activity.
            if (getActivity() instanceof MainMobileActivity) {
                ((MainMobileActivity) getActivity()).pushFragment(this, screen, args);
            } else {
                startActivity(FeatureHelper.createModalFragmentActivity(getActivity(), screen, args));
            }
        }
    }

    @Override
    public void createToolbarOptions(GCToolbar toolbar) {
        toolbar.addItem("gd_action_bar_search", R.id.action_bar_search, GOTextManager.from(getActivity()).getString(50705));
        toolbar.addItem("gd_action_bar_remove", R.id.action_bar_remove, GOTextManager.from(getActivity()).getString(100602));
    }

    @Override
    public void onToolbarItemSelected(View v, int itemId) {
        if (itemId == R.id.action_bar_search) {
            onSearchRequested();
        } else if (itemId == R.id.action_bar_remove && selected instanceof GOPersonalMarker) {
            final GOPersonalMarker marker = (GOPersonalMarker) selected;
            // map is non-null here because personal markers exist only when a map is shown.
            GOMapManager.from(getActivity()).removePersonalMarker(marker, map.getId());
            personalMarkers.remove(marker);
            // Taken out of the list before being taken off the map, so onMarkerClick can no longer
            // match it.
            marker.remove();
            selected = null;
            footer.setVisibility(View.GONE);
            // v is the remove action itself, hidden because nothing is selected now.
            v.setVisibility(View.GONE);
            toolbar.updateVisibility();
        }
    }

    /**
     * Searches the map's venues in SearchActivity, which answers through the preferences.
     */
    public boolean onSearchRequested() {
        if (map == null) {
            return false;
        }
        final ArrayList<SearchableVenue> venues = new ArrayList<>();
        // Only venue pins are searchable; personal markers are left out.
        for (GOMarker marker : venueMarkers) {
            venues.add(new SearchableVenue(marker));
        }
        final Bundle appData = new Bundle();
        appData.putInt(SearchActivity.EXTRA_SEARCH_TYPE, SearchActivity.SearchType.MAPS);
        appData.putInt(SearchActivity.EXTRA_SEARCH_MAP_ID, map.getId());
        appData.putSerializable(SearchActivity.EXTRA_SEARCH_MAP_VENUES, venues);
        // An answer left from before must not be taken for this search's.
        searchResults().edit().remove(GOUtils.getMapSearchResultTypeKey()).remove(GOUtils.getMapSearchResultIdKey()).apply();
        // Starts the platform search with no initial query, local rather than global, carrying
        // appData.
        getActivity().startSearch(null, false, appData, false);
        return true;
    }

    /**
     * Selects the venue the search answered with, once.
     */
    private void focusSearchResult() {
        final String venueId = searchResults().getString(GOUtils.getMapSearchResultIdKey(), null);
        // Until the map is ready the answer is left in place for onMapReady to apply.
        if (googleMap != null && venueId != null) {
            // The keys are cleared before selecting, so a later onResume does not apply the same
            // answer again.
            searchResults().edit().remove(GOUtils.getMapSearchResultTypeKey()).remove(GOUtils.getMapSearchResultIdKey()).apply();
            for (GOMarker marker : venueMarkers) {
                if (marker.getSearchableId().equals(venueId)) {
                    select(marker);
                }
            }
        }
    }

    private SharedPreferences searchResults() {
        // The app's shared preferences file GOUtils.SHARED_PREFS, which also holds the search
        // answer keys.
        return getActivity().getSharedPreferences(GOUtils.SHARED_PREFS, Context.MODE_PRIVATE);
    }

    /**
     * The map's own tiles (GOMapManager), the default tile where it has none.
     */
    private static class OverlayTileProvider implements TileProvider {
        private final Context context;
        private final int mapId;

        OverlayTileProvider(Context context, int mapId) {
            this.context = context;
            this.mapId = mapId;
        }

        @Override
        public Tile getTile(int x, int y, int zoom) {
            // If getTileStream throws, the default tile is used; if no stream results at all,
            // NO_TILE is returned.
            final GOMapManager manager = GOMapManager.from(context);
            InputStream in;
            try {
                in = manager.getTileStream(mapId, zoom, x, y);
            } catch (IOException e) {
                in = manager.getDefaultTile();
            }
            if (in == null) {
                // NO_TILE tells the map that this position has no tile.
                return NO_TILE;
            }
            try {
                // Reads the whole stream in 8 KB chunks, whatever the image's real size.
                final ByteArrayOutputStream out = new ByteArrayOutputStream();
                final byte[] buffer = new byte[8192];
                for (int read; (read = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, read);
                }
                return new Tile(TILE_SIZE, TILE_SIZE, out.toByteArray());
            } catch (IOException e) {
                // A read failure part way through also gives NO_TILE, never a partial tile.
                return NO_TILE;
            } finally {
                try {
                    // Closes the stream on every path after it was opened, including failures.
                    in.close();
                } catch (IOException e) {
                    // nothing more to read
                }
            }
        }
    }
}
