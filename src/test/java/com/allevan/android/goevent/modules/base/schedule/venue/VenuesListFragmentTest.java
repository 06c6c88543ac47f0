/*
 * Robolectric tests of the venues list and the venue schedule it leads to. setUp resets the
 * database provider and the map manager, then seeds venues, events, shows, a map and one venue
 * location. It opens the venues feature and keeps the top fragment. Tests read rows through the
 * ScheduleListTestSupport helpers and push fragments into the recording activity by hand. After
 * each click they idle the main looper so queued work runs before asserting. Distance order
 * depends on the location permission and on the last known location set on the shadow
 * LocationManager.
 */
package com.allevan.android.goevent.modules.base.schedule.venue;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.allevan.android.goevent.R;
import com.allevan.android.goevent.derivation.FeatureHelper;
import com.allevan.android.goevent.goframework.GOBlurModalOneFragmentActivity;
import com.allevan.android.goevent.goframework.manager.map.GOMapManagerReset;
import com.allevan.android.goevent.goframework.sqlite.GOSQLiteProvider;
import com.allevan.android.goevent.goframework.sqlite.GOSQLiteProviderReset;
import com.allevan.android.goevent.modules.base.schedule.ScheduleListTestSupport.RecordingActivity;
import com.allevan.android.goevent.modules.googlemap.GoogleMapFragmentTest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.allevan.android.goevent.modules.base.schedule.ScheduleListTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class VenuesListFragmentTest {

    private Context context;
    private RecordingActivity activity;
    private VenuesListFragment fragment;

    @Before
    public void setUp() throws Exception {
        // Both resets run before the database is fetched and the feature opened, so the rows
        // inserted below go into the state these resets leave.
        GOSQLiteProviderReset.reset();
        GOMapManagerReset.reset();
        context = RuntimeEnvironment.getApplication();
        // Office has can_associate_shows 0 and the tests always expect three rows, so it is left
        // out of the list. Beach is the only venue with a description.
        final SQLiteDatabase db = GOSQLiteProvider.getInstance(context).getDatabase();
        // From (53.5, 10.0): arena 111 m, Élysée 1.1 km, Beach 78 km.
        db.execSQL("INSERT INTO Venues (_id, title, gps_latitude, gps_longitude, description, can_associate_shows) VALUES"
                + " (1, 'Beach', 54.2, 10.0, 'Sand', 1), (2, 'arena', 53.501, 10.0, NULL, 1), (3, 'Élysée', 53.51, 10.0, NULL, 1), (5, 'Office', 53.5, 10.0, NULL, 0)");
        // Each show has object_type 0 with object_id naming an event, and all three are at arena.
        // Ordered by date and time this gives Parade on 4 July at 20:00, Concert on 5 July at
        // 18:00 and Parade on 5 July at 21:00.
        db.execSQL("INSERT INTO Events (_id, title) VALUES (10, 'Parade'), (11, 'Concert')");
        db.execSQL("INSERT INTO Shows (_id, object_type, object_id, venue_id, ref_date, date_start, time_start) VALUES"
                + " (1, 0, 11, 2, '2025-07-05', '2025-07-05', '18:00'), (2, 0, 10, 2, '2025-07-04', '2025-07-04', '20:00'), (3, 0, 10, 2, '2025-07-05', '2025-07-05', '21:00')");
        // The only venue location is arena's, on map 1, which lets "locate on map" find it there.
        db.execSQL("INSERT INTO Maps (_id, name, show_google_map, sort_order, has_overlay) VALUES (1, 'Site', 1, 1, 0)");
        db.execSQL("INSERT INTO VenuesLocations (map_id, venue_id, latitude, longitude) VALUES (1, 2, 53.6, 10.2)");

        activity = openFeature(context, FeatureHelper.FEATURE_VENUES);
        fragment = (VenuesListFragment) topFragment(activity);
    }

    /**
     * Index 0 is used as the title order and 1 as the distance order. The looper is idled so the
     * work the click queues has run before the caller asserts.
     */
    private void selectOrder(int index) {
        ((ViewGroup) fragment.getView().findViewById(R.id.schedule_sort_order_view)).getChildAt(index).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Depth-first walk that skips a whole subtree when its root is not VISIBLE. It appends into
     * the given list and returns it, so several calls can fill one list.
     */
    private static List<String> texts(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE)
            return texts;
        if (view instanceof TextView)
            texts.add(((TextView) view).getText().toString());
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
            texts(((ViewGroup) view).getChildAt(i), texts);
        return texts;
    }

    @Test
    public void listsTheVenuesByTitleUnderLetterHeadersAndOpensADetailOrTheSchedule() throws Exception {
        final ListView list = waitForRows(fragment, 3, null);
        // Title order ignores case, so "arena" sorts before "Beach".
        assertEquals(Arrays.asList("arena", "Beach", "Élysée"), column(list, "Title"));
        // The null column gives the section letters, and Élysée falls under "E".
        assertEquals(Arrays.asList("A", "B", "E"), column(list, null));

        // Position 1 is Beach, which has a description, so the click pushes a detail with id 1 and
        // type 4.
        list.performItemClick(null, 1, 0);
        assertEquals(1, activity.pushedArgs.getInt("com.allevan.android.goevent.extra.GOEVENT_ID"));
        assertEquals(4, activity.pushedArgs.getInt("com.allevan.android.goevent.extra.GOEVENT_TYPE"));

        // arena has no detail: its schedule, whose "locate on map" opens the map on it.
        list.performItemClick(null, 0, 0);
        assertSame(VenueScheduleListFragment.class, activity.pushedClass);
        activity.replaceFragment(activity.pushedClass, activity.pushedArgs);
        shadowOf(Looper.getMainLooper()).idle();
        // All three of arena's shows are listed.
        final ListView shows = waitForRows(topFragment(activity), 3, null);
        assertEquals(Arrays.asList("Parade", "Concert", "Parade"), column(shows, "Title"));
        // A day header is set only on the first show of each day. The third row shares Sat 5 July
        // with the second, so its header is null.
        assertEquals(Arrays.asList("Fri 4 July", "Sat 5 July", null), column(shows, null));

        topFragment(activity).getView().findViewById(R.id.action_bar_locate).performClick();
        // Robolectric records started activities instead of launching them, so the test builds the
        // recorded intent into a modal activity itself.
        final Activity map = Robolectric.buildActivity(GOBlurModalOneFragmentActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("arena", GoogleMapFragmentTest.footerTitle(map.getFragmentManager().findFragmentById(R.id.fragment)));

        // The same schedule in a modal window opens a show's detail in a window of its own.
        final Activity modal = Robolectric.buildActivity(GOBlurModalOneFragmentActivity.class,
                FeatureHelper.createModalFragmentActivity(context, VenueScheduleListFragment.class, activity.pushedArgs)).setup().get();
        // Row 1 is Concert, event 11. In a modal the click starts a new activity carrying fragment
        // args instead of pushing into the current one.
        waitForRows(modal.getFragmentManager().findFragmentById(R.id.fragment), 3, null).performItemClick(null, 1, 0);
        assertEquals(11, shadowOf(modal).getNextStartedActivity().getBundleExtra(FeatureHelper.EXTRA_FRAGMENT_ARGS)
                .getInt("com.allevan.android.goevent.extra.GOEVENT_ID"));
    }

    @Test
    public void aVenueWithoutShowsSaysNoResults() throws Exception {
        // Position 2 is Élysée, which has no description and no shows, so the click pushes its
        // schedule.
        waitForRows(fragment, 3, null).performItemClick(null, 2, 0);
        activity.replaceFragment(activity.pushedClass, activity.pushedArgs);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(texts(topFragment(activity).getView(), new ArrayList<String>()).contains("No results"));
    }

    @Test
    public void byDistanceBeforeAnyLocationTheListStillDrawsItsRows() throws Exception {
        final ListView list = waitForRows(fragment, 3, null);
        // Distance order is picked before any permission or location exists. Row 0 must still
        // build a view holding "arena".
        selectOrder(1);
        assertTrue(texts(list.getAdapter().getView(0, null, list), new ArrayList<String>()).contains("arena"));
    }

    @Test
    public void aVenueScheduleWithoutArgumentsSaysNoResults() throws Exception {
        // With null arguments the schedule has no venue to load.
        activity.replaceFragment(VenueScheduleListFragment.class, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(texts(topFragment(activity).getView(), new ArrayList<String>()).contains("No results"));
    }

    @Test
    public void byDistanceARefusedLocationShowsTheErrorStateAndAKnownOneSortsWithTheDistances() throws Exception {
        waitForRows(fragment, 3, null);
        selectOrder(1);
        // Answers the permission request made by the distance order, reusing its own request code,
        // with a denial.
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_DENIED});
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, list(fragment).getVisibility());
        assertTrue(texts(fragment.getView(), new ArrayList<String>()).contains("Location unavailable"));

        // Grants the permissions and sets the last known location to the same origin the setUp
        // comment measures from.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        final Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(53.5);
        here.setLongitude(10.0);
        shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        // Switching to title and back to distance makes the fragment sort by distance again now
        // that a location is known. The title-order adapter is kept and handed to waitForRows
        // after the switch.
        selectOrder(0);
        final ListAdapter byTitle = waitForRows(fragment, 3, null).getAdapter();
        selectOrder(1);
        final ListView list = waitForRows(fragment, 3, byTitle);
        // Sorted by distance: arena at 111 m, Élysée at 1.1 km, then Beach at 78 km.
        assertEquals(Arrays.asList("arena", "Élysée", "Beach"), column(list, "Title"));
        final List<String> texts = new ArrayList<>();
        for (int i = 0; i < 3; i++)
            texts(list.getAdapter().getView(i, null, list), texts);
        // Beach's 78 km is shown as "> 50 km".
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("111 m", "1.1 km", "> 50 km")));
    }
}
