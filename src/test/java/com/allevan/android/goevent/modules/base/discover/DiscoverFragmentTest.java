/*
 * Tests the discover grid, the app's home feature, under Robolectric with a seeded database.
 * Helpers set the festival dates relative to now, insert objects and shows, start the main
 * activity and wait for the adapter. Each position is then bound to a fresh holder and read as a
 * labelled row. Tests cover the order before and during the festival, daily headers and on-air
 * marks, the ad row from an installed pubs file, taps that open details or ad links, and holders
 * rebound to other models.
 */
package com.allevan.android.goevent.modules.base.discover;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.allevan.android.goevent.R;
import com.allevan.android.goevent.derivation.Constants;
import com.allevan.android.goevent.derivation.DetailViewConfiguration;
import com.allevan.android.goevent.gcframework.util.GCDateUtils;
import com.allevan.android.goevent.goframework.sqlite.GOSQLiteProvider;
import com.allevan.android.goevent.goframework.sqlite.GOSQLiteProviderReset;
import com.allevan.android.goevent.goframework.util.GOUtils;
import com.allevan.android.goevent.modules.ads.Ad;
import com.allevan.android.goevent.modules.ads.TestPubs;
import com.allevan.android.goevent.modules.base.discover.holders.DiscoverCellHolder;
import com.allevan.android.goevent.modules.base.discover.holders.DiscoverDailyHeaderHolder;
import com.allevan.android.goevent.modules.base.discover.models.AdModel;
import com.allevan.android.goevent.modules.base.discover.models.CellModel;
import com.allevan.android.goevent.modules.base.discover.models.Model;
import com.allevan.android.goevent.root.mobile.MainMobileActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DiscoverFragmentTest {

    /**
     * One hour in milliseconds; the helpers offset from now by multiples of it.
     */
    private static final long HOUR = 3600000L;

    private Context context;
    private SQLiteDatabase db;
    private MainMobileActivity activity;
    private RecyclerView grid;
    private DiscoverAdapter adapter;

    @Before
    public void setUp() throws Exception {
        GOSQLiteProviderReset.reset();
        context = RuntimeEnvironment.getApplication();
        db = GOSQLiteProvider.getInstance(context).getDatabase();
        context.getSharedPreferences(GOUtils.SHARED_PREFS, Context.MODE_PRIVATE).edit()
                .putBoolean(GOUtils.getOnBoardingIsFinishedKey(), true).commit();
    }

    private static String format(String pattern, long time) {
        // Locale.US keeps digits and separators fixed whatever the default locale is.
        return new SimpleDateFormat(pattern, Locale.US).format(new Date(time));
    }

    /** The festival runs from now + startDays to now + endDays (days, both included). */
    private void festival(int startDays, int endDays) {
        long now = System.currentTimeMillis();
        // Whole days from now, so festival(10, 12) stores the dates ten and twelve days ahead, and
        // festival(-1, 2) a start that was yesterday.
        db.execSQL("UPDATE AppConfiguration SET value = ? WHERE config_key = 'general_date_start'", new Object[]{format("yyyy-MM-dd", now + startDays * 24 * HOUR)});
        db.execSQL("UPDATE AppConfiguration SET value = ? WHERE config_key = 'general_date_end'", new Object[]{format("yyyy-MM-dd", now + endDays * 24 * HOUR)});
    }

    private void object(String table, int id, String title, Integer sortOrder, int discoverable) {
        // A null sort order is stored as NULL; discoverable 0 keeps an object out of the grid, as
        // the first test shows.
        db.execSQL("INSERT INTO " + table + " (_id, title, sort_order, discoverable) VALUES (?, ?, ?, ?)", new Object[]{id, title, sortOrder, discoverable});
    }

    /** A show of the artist at the main stage from now + start to now + end (hours; no end when null). */
    private void show(int id, int artistId, double start, Double end) {
        long now = System.currentTimeMillis();
        // Fractional hours are truncated to whole milliseconds: a start of -0.5 is 1 800 000 ms
        // ago.
        long from = now + (long) (start * HOUR);
        Long to = end == null ? null : now + (long) (end * HOUR);
        // Object type 2 makes the show the artist's, at venue 1; ref_date repeats the start date,
        // and a null end leaves both end columns NULL.
        db.execSQL("INSERT INTO Shows (_id, object_type, object_id, venue_id, ref_date, date_start, time_start, date_end, time_end) VALUES (?, 2, ?, 1, ?, ?, ?, ?, ?)",
                new Object[]{id, artistId, format("yyyy-MM-dd", from), format("yyyy-MM-dd", from), format("HH:mm:ss", from),
                        to == null ? null : format("yyyy-MM-dd", to), to == null ? null : format("HH:mm:ss", to)});
    }

    /** Starts the app, whose home feature is discover, and waits for the grid's rows. */
    private void start() throws InterruptedException {
        activity = Robolectric.buildActivity(MainMobileActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        grid = (RecyclerView) ((DiscoverFragment) activity.getFragmentManager().findFragmentById(R.id.fragment)).getView();
        adapter = (DiscoverAdapter) grid.getAdapter();
        // Waits up to 500 rounds of 10 ms for the first items, idling the main looper after each
        // sleep so results posted from loading are applied.
        for (int i = 0; i < 500 && adapter.getItemCount() == 0; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private RecyclerView.ViewHolder bind(int position) {
        // A new holder per call, never a recycled one, so each bind shows only that position's
        // model.
        RecyclerView.ViewHolder holder = adapter.createViewHolder(grid, adapter.getItemViewType(position));
        adapter.bindViewHolder(holder, position);
        return holder;
    }

    /** The rows: a cell's title, "day <text>", "festival" or "ad". */
    private List<String> rows() {
        List<String> rows = new ArrayList<>();
        HashSet<Long> ids = new HashSet<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            RecyclerView.ViewHolder holder = bind(i);
            // Any holder that is neither a cell, a daily header nor of the ad type is labelled
            // festival.
            rows.add(holder instanceof DiscoverCellHolder ? ((DiscoverCellHolder) holder).getTitle().getText().toString()
                    : holder instanceof DiscoverDailyHeaderHolder ? "day " + ((DiscoverDailyHeaderHolder) holder).getText().getText()
                    : adapter.getItemViewType(i) == GOUtils.BaseType.AD ? "ad" : "festival");
            ids.add(adapter.getItemId(i));
        }
        // stable ids: each row has its own
        assertEquals(rows.toString(), rows.size(), ids.size());
        return rows;
    }

    @Test
    public void beforeTheFestivalTheDiscoverableObjectsFollowTheHeaderInTheConfiguredOrder() throws Exception {
        festival(10, 12);
        // sort order 2: headliners (by sort order), then by title; an event and an artist share id 1
        object("Events", 1, "Zeta Parade", 1, 1);
        object("Events", 2, "Hidden Parade", null, 0);
        object("Artists", 1, "Beta Band", null, 1);
        object("Artists", 2, "Alpha Act", null, 1);
        start();

        // The festival row comes first and Hidden Parade is left out as not discoverable. Zeta
        // Parade leads with sort order 1, then the unsorted artists follow by title, Alpha before
        // Beta, so the shared id 1 does not merge the event with Beta Band.
        assertEquals(Arrays.asList("festival", "Zeta Parade", "Alpha Act", "Beta Band"), rows());
    }

    @Test
    public void duringTheFestivalShowsOnAirComeBeforeUpcomingOnesUnderDailyHeaders() throws Exception {
        festival(-1, 2);
        db.execSQL("INSERT INTO Venues (_id, title) VALUES (1, 'Main Stage')");
        object("Artists", 1, "Ended Act", null, 1);
        object("Artists", 2, "Live Act", null, 1);
        object("Artists", 3, "Tomorrow Act", null, 1);
        // Artist 3 plays in 24 hours with no end, artist 2 is on air from half an hour ago to half
        // an hour ahead, and artist 1 ended two hours ago.
        show(1, 3, 24, null);
        show(2, 2, -0.5, 0.5);
        show(3, 1, -3, -2.0);
        start();

        List<String> rows = rows();
        // Formatted as the app formats a daily header, for the day 24 hours ahead.
        String tomorrow = "day " + GCDateUtils.formatDate(context, GCDateUtils.DateFormat.EEEdMMMM, new Date(System.currentTimeMillis() + 24 * HOUR));
        assertTrue(rows.toString(), rows.get(0).startsWith("day "));
        // Expected order: today's header first, then the ended show, the festival row, the live
        // show, and tomorrow's header directly before Tomorrow Act.
        assertTrue(rows.toString(), rows.indexOf("Ended Act") < rows.indexOf("festival"));
        assertTrue(rows.toString(), rows.indexOf("festival") < rows.indexOf("Live Act"));
        assertEquals(rows.toString(), rows.indexOf("Live Act") + 2, rows.indexOf("Tomorrow Act"));
        assertEquals(rows.toString(), tomorrow, rows.get(rows.indexOf("Tomorrow Act") - 1));
        assertEquals(View.VISIBLE, ((DiscoverCellHolder) bind(rows.indexOf("Live Act"))).getOnAirOverlay().getVisibility());
        // the ended show is darkened
        assertNotNull(((DiscoverCellHolder) bind(rows.indexOf("Ended Act"))).getImage().getColorFilter());
    }

    @Test
    public void theBannerOfPubsSitsAtItsRowAndOpensItsLink() throws Exception {
        TestPubs.install(context, "<pub id=\"7\" type=\"banner\" image=\"ad.png\" link=\"https://ads.example/7\"/>");
        festival(10, 12);
        for (int id = 1; id <= 5; id++) {
            object("Artists", id, "Act " + id, null, 1);
        }
        start();

        // one column of wide images: the ad follows AD_DISCOVER_ROW_INDEX rows of cells
        int position = rows().indexOf("festival") + Ad.AD_DISCOVER_ROW_INDEX + 1;
        assertEquals("ad", rows().get(position));
        // Tapping the banner starts a view intent on its link.
        bind(position).itemView.performClick();
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(Uri.parse("https://ads.example/7"), opened.getData());
    }

    @Test
    public void aCellTapOpensItsObjectsDetail() throws Exception {
        festival(10, 12);
        object("Events", 4, "Parade", null, 1);
        start();

        // Before the festival position 0 is the festival row, so position 1 is the only object,
        // Parade.
        bind(1).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Fragment detail = activity.getFragmentManager().findFragmentById(R.id.fragment);
        assertSame(DetailViewConfiguration.getDetailClassForType(GOUtils.BaseType.EVENT), detail.getClass());
        // The detail gets the object's id and base type as arguments.
        assertEquals(4, detail.getArguments().getInt("com.allevan.android.goevent.extra.GOEVENT_ID"));
        assertEquals(GOUtils.BaseType.EVENT, detail.getArguments().getInt("com.allevan.android.goevent.extra.GOEVENT_TYPE"));
    }

    /** Binds one holder to the first model, then, recycled, to the second. */
    private RecyclerView.ViewHolder recycled(Model first, Model second) {
        // Replaces the grid's models, then binds position 0 and reuses that holder for position 1,
        // as recycling does.
        adapter.setCellModels(new ArrayList<>(Arrays.asList(first, second)));
        RecyclerView.ViewHolder holder = bind(0);
        adapter.bindViewHolder(holder, 1);
        return holder;
    }

    private static CellModel cell(String subtitle) {
        CellModel cell = new CellModel();
        cell.title = "Act";
        cell.subtitle = subtitle;
        return cell;
    }

    private static AdModel ad(String link) {
        AdModel ad = new AdModel();
        // An ad of id 7 and banner type, with the given link.
        ad.ad = new Ad(7, Ad.TYPE_BANNER, null, link, 0, true);
        return ad;
    }

    @Test
    public void duringTheFestivalARecycledCellHidesAnEmptySubtitle() throws Exception {
        festival(10, 12);
        start();
        // The period is set directly, since the dates from festival(10, 12) would put the adapter
        // before the festival.
        adapter.setCurrentPeriod(Constants.GOSchedulePeriod.During);

        DiscoverCellHolder holder = (DiscoverCellHolder) recycled(cell("21:00 - Main Stage"), cell(""));
        // The subtitle stays hidden even though the holder earlier showed a non-empty one.
        assertEquals(View.GONE, holder.getSubtitle().getVisibility());
    }

    @Test
    public void aRecycledAdWithoutALinkOpensNothing() throws Exception {
        festival(10, 12);
        start();

        recycled(ad("https://ads.example/7"), ad(null)).itemView.performClick();
        // No activity starts, so the earlier ad's link is not reused.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }
}
