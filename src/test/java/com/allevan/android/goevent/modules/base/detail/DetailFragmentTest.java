/*
 * Tests the detail screens of artists, venues and events with a small seeded database: one artist
 * with two links, a venue, an event, and shows tying them together. openFromList starts the main
 * activity, opens a list feature and taps its row; shown then returns the current fragment's view
 * after checking it is a DetailFragment. texts, rows and row walk the view tree to find visible
 * texts and list cells, so assertions follow what a user sees and taps, from one detail to the
 * next.
 */
package com.allevan.android.goevent.modules.base.detail;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.allevan.android.goevent.R;
import com.allevan.android.goevent.derivation.FeatureHelper;
import com.allevan.android.goevent.goframework.GOBlurModalOneFragmentActivity;
import com.allevan.android.goevent.goframework.GODetailsIntent;
import com.allevan.android.goevent.goframework.manager.GOFavoriteManager;
import com.allevan.android.goevent.goframework.sqlite.GOSQLiteProvider;
import com.allevan.android.goevent.goframework.sqlite.GOSQLiteProviderReset;
import com.allevan.android.goevent.goframework.util.GOUtils;
import com.allevan.android.goevent.goframework.widget.GOListViewCell;
import com.allevan.android.goevent.root.mobile.MainMobileActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DetailFragmentTest {

    /**
     * Set by openFromList or by a test; screen and shown read the fragment from it.
     */
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        GOSQLiteProviderReset.reset();
        final Context context = RuntimeEnvironment.getApplication();
        final SQLiteDatabase db = GOSQLiteProvider.getInstance(context).getDatabase();
        // link1 holds a label and a target split by a bar: the row shows the label, and a tap
        // opens the target with an http scheme added. link2 is a bare Spotify URI, shown as is.
        db.execSQL("INSERT INTO Artists (_id, title, subtitle, description, link1, link2) VALUES (1, 'Alpha Band', 'From Hamburg', '<p>Loud songs</p>', 'Official site|example.org', 'spotify:artist:abc')");
        db.execSQL("INSERT INTO Venues (_id, title, subtitle, description) VALUES (5, 'Harbour Stage', 'Pier 3', '<p>By the water</p>')");
        db.execSQL("INSERT INTO Events (_id, title) VALUES (9, 'Harbour Night')");
        // Show 20 has object type 2, the artist's own show, at venue 5; show 21 is of event 9 at
        // the same venue.
        db.execSQL("INSERT INTO Shows (_id, object_type, object_id, venue_id, ref_date, date_start, time_start) VALUES "
                + "(20, 2, 1, 5, '2026-07-01', '2026-07-01', '20:00:00'), (21, 0, 9, 5, '2026-07-02', '2026-07-02', '19:00:00')");
        // Performance 30 puts the artist into show 21, which is why the artist's detail lists
        // Harbour Night under Events and the event's Line-up lists Alpha Band.
        db.execSQL("INSERT INTO Performances (_id, show_id, artist_id, date_start, time_start) VALUES (30, 21, 1, '2026-07-02', '21:00:00')");
        context.getSharedPreferences(GOUtils.SHARED_PREFS, Context.MODE_PRIVATE).edit()
                .putBoolean(GOUtils.getOnBoardingIsFinishedKey(), true).commit();
    }

    /** Opens the list feature in the main activity and taps its first row once it is loaded. */
    private View openFromList(String feature) throws InterruptedException {
        activity = Robolectric.buildActivity(MainMobileActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        ((MainMobileActivity) activity).onLeftMenuFeatureSelected(feature);
        // Up to 500 polls of 10 ms: the sleep gives loading that runs off the main thread time to
        // finish, and idling then delivers its result.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            final View root = screen();
            final ListView list = root != null ? (ListView) root.findViewById(android.R.id.list) : null;
            // A count of 2 with the click at position 1 expects one entry before the seeded
            // object's row, which is the one tapped.
            if (list != null && list.getAdapter() != null && list.getAdapter().getCount() == 2) {
                list.performItemClick(null, 1, 0);
                return shown();
            }
            Thread.sleep(10);
        }
        throw new AssertionError("the list never showed its row");
    }

    private View screen() {
        // Null until a fragment sits in the fragment container.
        return activity.getFragmentManager().findFragmentById(R.id.fragment) != null
                ? activity.getFragmentManager().findFragmentById(R.id.fragment).getView() : null;
    }

    private View shown() {
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getFragmentManager().findFragmentById(R.id.fragment) instanceof DetailFragment);
        return screen();
    }

    private static List<String> texts(View view, List<String> out) {
        // Only the view's own visibility is checked, so a visible TextView under a hidden parent
        // still counts.
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE)
            out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                texts(((ViewGroup) view).getChildAt(i), out);
        return out;
    }

    /** @return the first row that shows that text */
    private static View row(View root, String text) {
        for (View found : rows(root, new ArrayList<View>()))
            if (texts(found, new ArrayList<String>()).contains(text))
                return found;
        throw new AssertionError("no row shows " + text);
    }

    private static List<View> rows(View view, List<View> out) {
        // Collection stops at a cell, so cells nested inside another are not listed separately.
        if (view instanceof GOListViewCell)
            out.add(view);
        else if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                rows(((ViewGroup) view).getChildAt(i), out);
        return out;
    }

    private static String description(View root) {
        // The description is HTML loaded with loadDataWithBaseURL, so the shadow's last loaded
        // data is the raw markup.
        return shadowOf((WebView) root.findViewById(R.id.detail_description)).getLastLoadDataWithBaseURL().data;
    }

    @Test
    public void anArtistRowOpensItsDetailWithLinksShowsAndAStarThenItsVenueAndItsShows() throws Exception {
        View detail = openFromList(FeatureHelper.FEATURE_ARTISTS);
        final List<String> texts = texts(detail, new ArrayList<String>());
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("Alpha Band", "From Hamburg", "Links", "Official site",
                "spotify:artist:abc", "Schedule", "Harbour Stage", "Pier 3", "Events", "Harbour Night")));
        assertEquals("<p>Loud songs</p>", description(detail));

        detail.findViewById(R.id.list_cell_favorite).performClick();
        // The star writes through to the favorites for artist 1.
        assertTrue(GOFavoriteManager.from(activity).isFavorite(GOUtils.BaseType.ARTIST, 1));

        row(detail, "Official site").performClick();
        assertEquals("http://example.org", shadowOf(activity).getNextStartedActivity().getDataString());

        // Tapping the schedule row opens the venue's detail in the same container, so shown must
        // be read again.
        row(detail, "Harbour Stage").performClick();
        detail = shown();
        assertEquals("<p>By the water</p>", description(detail));
        assertTrue(texts(detail, new ArrayList<String>()).contains("Pier 3"));
        // A venue's detail has no favorite star.
        assertNull(detail.findViewById(R.id.list_cell_favorite));
        assertTrue(texts(detail, new ArrayList<String>()).containsAll(Arrays.asList("Schedule", "Alpha Band", "Harbour Night")));

        row(detail, "Harbour Night").performClick();
        assertTrue(texts(shown(), new ArrayList<String>()).contains("Harbour Night"));
    }

    @Test
    public void anEventRowOpensItsDetailListingItsPerformers() throws Exception {
        View detail = openFromList(FeatureHelper.FEATURE_EVENTS);
        assertTrue(texts(detail, new ArrayList<String>()).containsAll(Arrays.asList("Harbour Night", "Line-up", "Alpha Band", "Harbour Stage")));

        row(detail, "Alpha Band").performClick();
        assertTrue(texts(shown(), new ArrayList<String>()).contains("From Hamburg"));
    }

    @Test
    public void theDetailsIntentOpensAnArtistOutsideTheMainActivity() {
        // No details intent exists for a show.
        assertNull(GODetailsIntent.createIntent(RuntimeEnvironment.getApplication(), GOUtils.BaseType.SHOW, 20));
        activity = Robolectric.buildActivity(GOBlurModalOneFragmentActivity.class,
                GODetailsIntent.createIntent(RuntimeEnvironment.getApplication(), GOUtils.BaseType.ARTIST, 1)).setup().get();
        final View detail = shown();
        assertTrue(texts(detail, new ArrayList<String>()).contains("Alpha Band"));

        // Outside the main activity a row opens another modal activity, carrying event id 9 in its
        // fragment arguments.
        row(detail, "Harbour Night").performClick();
        final Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(GOBlurModalOneFragmentActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(9, next.getBundleExtra(FeatureHelper.EXTRA_FRAGMENT_ARGS).getInt(GODetailsIntent.EXTRA_ID));
    }
}
