/*
 * Robolectric tests for the search screen: each builds SearchActivity from an ACTION_SEARCH intent
 * whose app data carries a search type, then reads the results back through the list's adapter,
 * whose items are cursor rows. setUp resets the SQLite provider and seeds two artists and two
 * events so that "moon" matches one of each, one in a title and one in a subtitle. The
 * SearchDialog shadow records what a screen passes to SearchManager.startSearch, so the first test
 * can check the type and the searchable configuration that a list's search row asks for. The other
 * tests cover the saved recent suggestion, opening a result's detail, the venue search over map
 * markers with walking times, and image loading in recycled rows.
 */
package com.allevan.android.goevent.modules.search;

import android.app.SearchManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.allevan.android.goevent.R;
import com.allevan.android.goevent.derivation.FeatureHelper;
import com.allevan.android.goevent.gcframework.sqlite.GCCursor;
import com.allevan.android.goevent.goframework.GODetailsIntent;
import com.allevan.android.goevent.goframework.search.GOSearchRecentSuggestionsProvider;
import com.allevan.android.goevent.goframework.search.venue.SearchableVenue;
import com.allevan.android.goevent.goframework.search.venue.SearchableVenueInterface;
import com.allevan.android.goevent.goframework.sqlite.GOSQLiteProvider;
import com.allevan.android.goevent.goframework.sqlite.GOSQLiteProviderReset;
import com.allevan.android.goevent.goframework.util.GOUtils;
import com.allevan.android.goevent.goframework.widget.EmptyView;
import com.allevan.android.goevent.modules.base.schedule.ScheduleListTestSupport;
import com.allevan.android.goevent.modules.googlemap.GOMarker;
import com.allevan.android.goevent.modules.googlemap.GoogleMapFooterCell;
import com.allevan.android.goevent.root.mobile.MainMobileActivity;
import com.google.android.gms.maps.GoogleMap;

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

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = SearchActivityTest.SearchDialog.class)
public class SearchActivityTest {

    /** Plays the search dialog's part: keeps the screen that asked for a search and its data. */
    @Implements(SearchManager.class)
    public static class SearchDialog extends ShadowSearchManager {
        /**
         * Static so the test can read them after the activity under test has called startSearch;
         * only the first test reads them, right after its tap.
         */
        static ComponentName from;
        static Bundle appData;

        /**
         * Replaces the platform call, so no dialog opens; only the launching component and the app
         * search data are kept, and the query arguments are dropped.
         */
        @Implementation
        protected void startSearch(String initialQuery, boolean selectInitialQuery, ComponentName launchActivity, Bundle appSearchData, boolean globalSearch) {
            from = launchActivity;
            appData = appSearchData;
        }
    }

    /**
     * @return the searchable the platform finds for the activity: its own
     * android.app.default_searchable, else the application's
     */
    public static String defaultSearchable(ComponentName activity) throws Exception {
        // GET_META_DATA is needed for the metaData bundles to be filled in; without it both stay
        // null and the method returns null.
        final ActivityInfo info = RuntimeEnvironment.getApplication().getPackageManager().getActivityInfo(activity, PackageManager.GET_META_DATA);
        // A null bundle or a missing key moves on to the next source, and null is returned when
        // neither has the key.
        for (Bundle metaData : new Bundle[] {info.metaData, info.applicationInfo.metaData})
            if (metaData != null && metaData.getString("android.app.default_searchable") != null)
                return metaData.getString("android.app.default_searchable");
        return null;
    }

    private Context context;

    @Before
    public void setUp() throws Exception {
        // Resets the provider so each test starts from the same seeded rows.
        GOSQLiteProviderReset.reset();
        context = RuntimeEnvironment.getApplication();
        final SQLiteDatabase db = GOSQLiteProvider.getInstance(context).getDatabase();
        // Only 'Moonlight Band' contains "moon" in its title and only 'Parade' in its subtitle;
        // ids 1 and 5 are the ones the result tests expect back as item and detail ids.
        db.execSQL("INSERT INTO Artists (_id, title, subtitle) VALUES (1, 'Moonlight Band', 'Jazz'), (2, 'Sun Trio', NULL)");
        db.execSQL("INSERT INTO Events (_id, title, subtitle) VALUES (5, 'Parade', 'Under the moon'), (6, 'Fireworks', NULL)");
    }

    /**
     * Builds the APP_DATA bundle that SearchActivity reads its search type from; the venue test
     * adds the map extras to the same bundle.
     */
    private static Bundle appData(int searchType) {
        final Bundle appData = new Bundle();
        appData.putInt(SearchActivity.EXTRA_SEARCH_TYPE, searchType);
        return appData;
    }

    private static SearchActivity search(String query, Bundle appData) {
        final Intent intent = new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, query).putExtra(SearchManager.APP_DATA, appData);
        // setup() runs create, start and resume; the tests read the list right after it returns,
        // so the results must already be in place by then.
        return Robolectric.buildActivity(SearchActivity.class, intent).setup().get();
    }

    private static ListView list(SearchActivity activity) {
        return (ListView) activity.findViewById(android.R.id.list);
    }

    private static List<String> titles(SearchActivity activity) {
        final ListAdapter adapter = list(activity).getAdapter();
        final List<String> titles = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++)
            titles.add(GCCursor.getString((Cursor) adapter.getItem(i), "Title"));
        return titles;
    }

    @Test
    public void theArtistsListsSearchRowAsksSearchActivityForArtists() throws Exception {
        // Marks onboarding as finished so the main screen goes past it to its features.
        context.getSharedPreferences(GOUtils.SHARED_PREFS, Context.MODE_PRIVATE).edit().putBoolean(GOUtils.getOnBoardingIsFinishedKey(), true).commit();
        final MainMobileActivity activity = Robolectric.buildActivity(MainMobileActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        // Two seconds of main-looper time let the splash screen end before a feature is chosen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        activity.onLeftMenuFeatureSelected(FeatureHelper.FEATURE_ARTISTS);
        shadowOf(Looper.getMainLooper()).idle();
        final ListView list = ScheduleListTestSupport.list(ScheduleListTestSupport.topFragment(activity));
        // Idles and sleeps in turn, up to 3000 rounds of 10 ms, until the list has an adapter,
        // because it is not yet set when the feature is opened.
        for (int i = 0; i < 3000 && list.getAdapter() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // Row 0 of the artists list is its search row, and the tap must reach
        // SearchManager.startSearch, where the SearchDialog shadow records it.
        list.performItemClick(null, 0, 0);

        // The artists screen passes type 1283, the same value the next test uses to find only
        // 'Moonlight Band'.
        assertEquals(1283, SearchDialog.appData.getInt(SearchActivity.EXTRA_SEARCH_TYPE));
        final PackageManager packages = context.getPackageManager();
        // Resolves the searchable from the launching activity's manifest meta-data, as the
        // platform does, rather than trusting the component that was passed in.
        final String searchable = defaultSearchable(SearchDialog.from);
        assertEquals(SearchActivity.class.getName(), searchable);
        // The android.app.searchable meta-data of the searchable activity holds the resource id of
        // its searchable XML.
        final int xmlId = packages.getActivityInfo(new ComponentName(context, searchable), PackageManager.GET_META_DATA).metaData.getInt("android.app.searchable");
        final XmlResourceParser xml = context.getResources().getXml(xmlId);
        while (xml.next() != XmlResourceParser.START_TAG) ;
        // The android namespace URI is needed because the attribute is written with the android:
        // prefix; the authority must be that of the recent-suggestions provider.
        assertEquals(GOSearchRecentSuggestionsProvider.AUTHORITY, xml.getAttributeValue("http://schemas.android.com/apk/res/android", "searchSuggestAuthority"));
    }

    @Test
    public void aQueryFindsArtistsEventsOrBothByTheSearchTypeOrNothingAndIsKeptInTheSuggestions() throws Exception {
        // As the assertions show, 1283 gives only artists, 1281 only events, and 1282 both, with
        // artists first.
        final SearchActivity artists = search("moon", appData(1283));
        assertEquals(Arrays.asList("Moonlight Band"), titles(artists));
        // The item id is the row's _id, 1 for 'Moonlight Band'.
        assertEquals(1, list(artists).getAdapter().getItemId(0));
        assertEquals(Arrays.asList("Parade"), titles(search("moon", appData(1281))));
        assertEquals(Arrays.asList("Moonlight Band", "Parade"), titles(search("moon", appData(1282))));
        // A query that matches nothing leaves the adapter empty, so the list's empty view shows
        // with its 'No results' text.
        final EmptyView empty = (EmptyView) search("zzz", appData(1282)).findViewById(android.R.id.empty);
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals("No results", empty.getText().toString());

        // Queries the suggestions table of the recent-suggestions provider directly; its query
        // column holds the saved text.
        final Uri suggestions = Uri.parse("content://" + GOSearchRecentSuggestionsProvider.AUTHORITY + "/suggestions");
        // Polls up to 200 rounds of 10 ms until a saved query is present, then requires the first
        // row to be "moon"; returning on the first hit ends the test.
        for (int i = 0; i < 200; i++) {
            try (Cursor cursor = context.getContentResolver().query(suggestions, new String[]{"query"}, null, null, null)) {
                if (cursor.moveToFirst()) {
                    assertEquals("moon", cursor.getString(0));
                    return;
                }
            }
            Thread.sleep(10);
        }
        // Reached only when no suggestion row appeared within about two seconds.
        throw new AssertionError("the query was not kept");
    }

    @Test
    public void aResultTapOpensItsDetail() {
        // With the combined type, position 1 is 'Parade', the event with id 5.
        final SearchActivity activity = search("moon", appData(1282));
        list(activity).performItemClick(null, 1, 0);

        final Intent detail = shadowOf(activity).getNextStartedActivity();
        // The expected component comes from GODetailsIntent itself, so the test follows whichever
        // activity hosts details; the id 5 and type 0 are then checked in the fragment arguments.
        assertEquals(GODetailsIntent.createIntent(activity, 0, 5).getComponent(), detail.getComponent());
        final Bundle args = detail.getBundleExtra(FeatureHelper.EXTRA_FRAGMENT_ARGS);
        assertEquals(5, args.getInt(GODetailsIntent.EXTRA_ID));
        assertEquals(0, args.getInt(GODetailsIntent.EXTRA_TYPE));
    }

    private static SearchableVenue venue(GoogleMap map, int id, String title, double latitude) {
        // All venues share longitude 10.0 and differ only in latitude, so their distance from the
        // device depends on the latitude gap alone; the marker's remaining infos are null.
        return new SearchableVenue(GOMarker.create(map, new GOMarker.VenueInfos(latitude, 10.0, id, title, null, null)));
    }

    @Test
    public void aVenueSearchListsTheMatchesByWalkingTimeAndStoresTheTappedOne() {
        // The last known GPS fix is the point that walking times are measured from, on the same
        // longitude as the venues.
        final Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(53.5);
        here.setLongitude(10.0);
        final LocationManager locations = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        final GoogleMap map = new GoogleMap();
        // 0.0095° of latitude is about 1056 m (13 minutes' walk), 0.0018° about 200 m (3 minutes).
        final ArrayList<SearchableVenue> venues = new ArrayList<>(Arrays.asList(
                venue(map, 1, "Harbour Stage", 53.5095), venue(map, 2, "Town Hall", 53.5), venue(map, 3, "harbour bar", 53.5018)));
        // The venue search takes the map id and the serialized venue list from the app data.
        final Bundle appData = appData(1284);
        appData.putInt(SearchActivity.EXTRA_SEARCH_MAP_ID, 1);
        appData.putSerializable(SearchActivity.EXTRA_SEARCH_MAP_VENUES, venues);

        // "Harbour" matches 'Harbour Stage' and 'harbour bar' regardless of case but not 'Town
        // Hall', and the nearer one, about 200 m away, comes first.
        final SearchActivity activity = search("Harbour", appData);
        final ListView list = list(activity);
        final ListAdapter adapter = list.getAdapter();
        assertEquals(2, adapter.getCount());
        assertEquals("harbour bar", ((SearchableVenue) adapter.getItem(0)).getTitle());
        // Building a row with no view to recycle shows the walking time of the nearest match.
        final View row = adapter.getView(0, null, list);
        final TextView time = (TextView) row.findViewById(R.id.map_footer_right_distance_time_text);
        assertEquals("3 minutes", time.getText().toString());

        // A recycled row shows the walking time again once it is known.
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, null);
        // With no known location, the time's container is hidden rather than left showing the
        // earlier row's value.
        adapter.getView(1, row, list);
        assertEquals(View.GONE, ((View) time.getParent()).getVisibility());
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        // Rebinding the same row once a fix exists again must show the container and compute the
        // time of row 1, the farther venue.
        adapter.getView(1, row, list);
        assertEquals(View.VISIBLE, ((View) time.getParent()).getVisibility());
        assertEquals("13 minutes", time.getText().toString());

        // Tapping the farther match stores its marker id as a string and type 0 in the
        // preferences, then finishes the activity.
        list.performItemClick(null, 1, 0);
        final SharedPreferences preferences = context.getSharedPreferences("goevent", Context.MODE_PRIVATE);
        assertEquals("1", preferences.getString(GOUtils.getMapSearchResultIdKey(), null));
        assertEquals(0, preferences.getInt(GOUtils.getMapSearchResultTypeKey(), -1));
        assertTrue(activity.isFinishing());
    }

    /** An entry of the given type and image URL, with no position. */
    private static SearchableVenue entry(final int type, final String imageUrl) {
        // A dynamic proxy implements the interface: it answers the given type and image URL,
        // "Stand" for any other method returning String, and null for everything else, so the
        // entry has no position.
        return new SearchableVenue((SearchableVenueInterface) Proxy.newProxyInstance(SearchableVenueInterface.class.getClassLoader(),
                new Class<?>[]{SearchableVenueInterface.class}, (proxy, method, args) -> method.getName().equals("getSearchableType") ? type
                        : method.getName().equals("getSearchableImageUrl") ? imageUrl : method.getReturnType() == String.class ? "Stand" : null));
    }

    @Test
    public void aRecycledRowKeepsItsImageWhenTheEarlierRowsUrlImageArrives() throws Exception {
        // A real PNG in the cache dir gives the first entry a file URL that the image loader can
        // decode.
        final File png = new File(context.getCacheDir(), "entry.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Entry 0 has type 1 and the image URL; entry 1 has type 0 and no URL.
        final SearchAdapter adapter = new SearchAdapter(context, Arrays.asList(entry(1, Uri.fromFile(png).toString()), entry(0, null)), null);
        // Binding row 0 starts the URL load, and rebinding the same view for entry 1 before that
        // load ends means its late result must not replace entry 1's drawable.
        final View row = adapter.getView(0, null, null);
        adapter.getView(1, row, null);
        final ImageView image = ((GoogleMapFooterCell) row).getImageView();
        // Entry 1's drawable is kept so it can be compared by identity once the earlier load has
        // had time to finish.
        final Drawable own = image.getDrawable();
        // Picasso hands its results over in batches, 200 ms apart.
        for (int i = 0; i < 100; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        assertSame(own, image.getDrawable());
    }
}
