/*
 * Robolectric tests of the Google map fragment: search from the action bar, search in a modal
 * window, and personal markers. A SearchManager shadow captures the app-search data the map hands
 * over when it starts a search. searchTown replays that data into SearchActivity with the query
 * "town" and clicks the first result. It then resumes the map and reads the selected title from
 * its footer. setUp seeds two maps, Town sorted before Site, with two venues on Town and one on
 * Site.
 */
package com.allevan.android.goevent.modules.googlemap;

import android.app.Activity;
import android.app.Fragment;
import android.app.SearchManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.allevan.android.goevent.R;
import com.allevan.android.goevent.derivation.FeatureHelper;
import com.allevan.android.goevent.goframework.GOBlurModalOneFragmentActivity;
import com.allevan.android.goevent.goframework.manager.map.GOMapManager;
import com.allevan.android.goevent.goframework.manager.map.GOMapManagerReset;
import com.allevan.android.goevent.goframework.search.venue.SearchableVenue;
import com.allevan.android.goevent.goframework.sqlite.GOSQLiteProvider;
import com.allevan.android.goevent.goframework.sqlite.GOSQLiteProviderReset;
import com.allevan.android.goevent.modules.search.SearchActivity;
import com.allevan.android.goevent.modules.search.SearchActivityTest;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSearchManager;

import java.util.ArrayList;
import java.util.List;

import static com.allevan.android.goevent.modules.base.schedule.ScheduleListTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = GoogleMapFragmentTest.SearchDialog.class)
public class GoogleMapFragmentTest {

    /**
     * Plays the search dialog's part: keeps the data of the search asked for, if the platform finds
     * a searchable for the activity.
     */
    @Implements(SearchManager.class)
    public static class SearchDialog extends ShadowSearchManager {
        /**
         * Static, so the test can read what the shadow captured. setUp sets it back to null so one
         * test's search cannot satisfy another's.
         */
        static Bundle appData;

        @Implementation
        protected void startSearch(String query, boolean select, ComponentName activity, Bundle appSearchData, boolean global) throws Exception {
            // Data is kept only when a default searchable exists for the activity. A null value
            // afterwards means none was found, which searchTown asserts against.
            if (SearchActivityTest.defaultSearchable(activity) != null)
                appData = appSearchData;
        }
    }

    private Context context;
    private GoogleMapFragment fragment;

    /** @return the title in the map's footer, shown for the selected marker */
    public static String footerTitle(Fragment map) {
        // Takes child 1 of the map's view as the footer and its first child as a
        // GoogleMapFooterCell. The visibility check also makes it fail when no marker is selected.
        final ViewGroup footer = (ViewGroup) ((ViewGroup) map.getView()).getChildAt(1);
        assertEquals(View.VISIBLE, footer.getVisibility());
        return ((GoogleMapFooterCell) footer.getChildAt(0)).getTitleView().getText().toString();
    }

    @Before
    public void setUp() throws Exception {
        GOSQLiteProviderReset.reset();
        GOMapManagerReset.reset();
        context = RuntimeEnvironment.getApplication();
        SearchDialog.appData = null;
        final SQLiteDatabase db = GOSQLiteProvider.getInstance(context).getDatabase();
        // Town has id 2 but sort_order 1, so it is the first map even though Site has the lower
        // id.
        db.execSQL("INSERT INTO Maps (_id, name, show_google_map, sort_order, has_overlay) VALUES (1, 'Site', 1, 2, 0), (2, 'Town', 1, 1, 0)");
        db.execSQL("INSERT INTO Venues (_id, title, can_associate_shows) VALUES (1, 'Harbour Stage', 1), (2, 'Town Hall', 1), (3, 'Kiosk', 1)");
        // Harbour Stage and Town Hall lie on Town and Kiosk on Site, so Kiosk is missing from the
        // searched venues.
        db.execSQL("INSERT INTO VenuesLocations (map_id, venue_id, latitude, longitude) VALUES (2, 1, 53.51, 10.01), (2, 2, 53.52, 10.02), (1, 3, 53.4, 10.3)");
        fragment = (GoogleMapFragment) topFragment(openFeature(context, FeatureHelper.FEATURE_MAP));
    }

    @Test
    public void theFirstMapsVenuesAreSearchedAndTheFoundOneIsSelected() {
        fragment.getView().findViewById(R.id.action_bar_search).performClick();
        assertEquals(2, SearchDialog.appData.getInt(SearchActivity.EXTRA_SEARCH_MAP_ID));
        final List<SearchableVenue> venues = (List<SearchableVenue>) SearchDialog.appData.getSerializable(SearchActivity.EXTRA_SEARCH_MAP_VENUES);
        final List<String> found = new ArrayList<>();
        for (SearchableVenue venue : venues)
            found.add(venue.getTitle() + " " + venue.getPosition().latitude + " " + venue.getPosition().longitude);
        assertEquals("[Harbour Stage 53.51 10.01, Town Hall 53.52 10.02]", found.toString());

        assertEquals("Town Hall", searchTown(fragment));
    }

    /** @return the title the map selects after the search for "town" it asked for */
    private static String searchTown(Fragment map) {
        assertNotNull(SearchDialog.appData);
        // The search intent carries the captured data as SearchManager.APP_DATA next to the query.
        final Intent search = new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "town")
                .putExtra(SearchManager.APP_DATA, SearchDialog.appData);
        ((ListView) Robolectric.buildActivity(SearchActivity.class, search).setup().get().findViewById(android.R.id.list)).performItemClick(null, 0, 0);
        map.onResume();
        return footerTitle(map);
    }

    @Test
    public void aMapInAModalWindowSearchesToo() {
        // Null arguments open the map with no venue chosen.
        final Activity modal = Robolectric.buildActivity(GOBlurModalOneFragmentActivity.class,
                FeatureHelper.createModalFragmentActivity(context, GoogleMapFragment.class, null)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        final Fragment map = modal.getFragmentManager().findFragmentById(R.id.fragment);
        map.getView().findViewById(R.id.action_bar_search).performClick();
        assertEquals("Town Hall", searchTown(map));
    }

    @Test
    public void aPersonalMarkerIsKeptUntilRemoved() throws Exception {
        // A long click drops a personal marker and selects it, titled "My marker".
        fragment.onMapLongClick(new LatLng(53.6, 10.1));
        assertEquals("My marker", footerTitle(fragment));
        GOMapManagerReset.reset();
        // After the reset, the marker is still found in the personal markers of map 2 with its
        // latitude.
        final GOPersonalMarker kept = GOMapManager.from(context).getMaps().get(2).getPersonalMarkers().get(0);
        assertEquals(53.6, kept.getLatitude(), 0);

        fragment.getView().findViewById(R.id.action_bar_remove).performClick();
        // The remove button deletes it, and after another reset map 2 has no personal markers.
        GOMapManagerReset.reset();
        assertTrue(GOMapManager.from(context).getMaps().get(2).getPersonalMarkers().isEmpty());
    }
}
