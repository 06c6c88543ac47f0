/*
 * Tests the daily show list with its date bar, the full list with day headers, and the date picker
 * widget. writeShows resets the database and sets the festival to run from today until two days
 * later. It adds two venues, three artists, one event, a tag on show 10 and four shows.
 * waitForTitles compares the whole title column, so each wait also checks the order. Filter
 * choices are made by answering the picker's result intent directly; save-and-restore and back
 * navigation go through the real activity.
 */
package com.allevan.android.goevent.modules.base.schedule.show;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.allevan.android.goevent.R;
import com.allevan.android.goevent.derivation.DetailViewConfiguration;
import com.allevan.android.goevent.derivation.FeatureHelper;
import com.allevan.android.goevent.gcframework.sqlite.GCSQLiteUtils;
import com.allevan.android.goevent.gcframework.util.GCDateUtils;
import com.allevan.android.goevent.goframework.filter.GOFilterList;
import com.allevan.android.goevent.goframework.filter.GOFilterPickerActivity;
import com.allevan.android.goevent.goframework.manager.GOFavoriteManager;
import com.allevan.android.goevent.goframework.manager.GOTextManager;
import com.allevan.android.goevent.goframework.manager.model.DateInfo;
import com.allevan.android.goevent.goframework.sqlite.GOSQLiteProvider;
import com.allevan.android.goevent.goframework.sqlite.GOSQLiteProviderReset;
import com.allevan.android.goevent.goframework.widget.GODatePickerView;
import com.allevan.android.goevent.modules.base.schedule.ScheduleListTestSupport.RecordingActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import static com.allevan.android.goevent.modules.base.schedule.ScheduleListTestSupport.column;
import static com.allevan.android.goevent.modules.base.schedule.ScheduleListTestSupport.list;
import static com.allevan.android.goevent.modules.base.schedule.ScheduleListTestSupport.openFeature;
import static com.allevan.android.goevent.modules.base.schedule.ScheduleListTestSupport.topFragment;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ShowsListFragmentTest {
    /**
     * Taken from the clock when the class loads, so every date in a run agrees; the shows are
     * placed on these days instead of fixed dates.
     */
    static final Date TODAY = new Date();
    static final Date TOMORROW = GCDateUtils.dateByAddingDays(TODAY, 1);

    private Context context;

    /** Shows today at two venues, one tagged, and one tomorrow; the festival lasts until the day after. */
    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        writeShows(context);
    }

    /**
     * Resets the provider first, so repeated calls leave only these rows.
     */
    public static void writeShows(Context context) throws Exception {
        GOSQLiteProviderReset.reset();
        final SQLiteDatabase db = GOSQLiteProvider.getInstance(context).getDatabase();
        final String today = GCSQLiteUtils.sqliteDateString(TODAY), tomorrow = GCSQLiteUtils.sqliteDateString(TOMORROW);
        // Updates rows that must already exist; without them nothing would change and the festival
        // dates would not follow today.
        db.execSQL("UPDATE AppConfiguration SET value = ? WHERE config_key = 'general_date_start'", new Object[]{today});
        db.execSQL("UPDATE AppConfiguration SET value = ? WHERE config_key = 'general_date_end'",
                new Object[]{GCSQLiteUtils.sqliteDateString(GCDateUtils.dateByAddingDays(TODAY, 2))});
        // Both venues accept shows, and sort_order puts Main Stage before Club.
        db.execSQL("INSERT INTO Venues (_id, title, sort_order, can_associate_shows) VALUES (1, 'Main Stage', 1, 1), (2, 'Club', 2, 1)");
        db.execSQL("INSERT INTO Artists (_id, title) VALUES (1, 'Alpha'), (2, 'Bravo'), (3, 'Charlie')");
        db.execSQL("INSERT INTO Events (_id, title) VALUES (4, 'Dance')");
        db.execSQL("INSERT INTO Tags (_id, object_type, title) VALUES (7, 1, 'Rock')");
        db.execSQL("INSERT INTO ShowsTags (object_id, tag_id) VALUES (10, 7)");
        // Each row is id, object type, object id, venue, day, start and end. Show 10 is Alpha at
        // the Club 21-22 and tagged, 11 is Bravo on Main Stage 19-20, and 12 is the event Dance on
        // Main Stage 22-23, all today; 13 is Charlie at the Club tomorrow.
        final Object[][] shows = {{10, 2, 1, 2, today, "21:00:00", "22:00:00"}, {11, 2, 2, 1, today, "19:00:00", "20:00:00"},
                {12, 0, 4, 1, today, "22:00:00", "23:00:00"}, {13, 2, 3, 2, tomorrow, "20:00:00", "21:00:00"}};
        for (Object[] show : shows)
            db.execSQL("INSERT INTO Shows (_id, object_type, object_id, venue_id, ref_date, date_start, time_start, date_end, time_end)"
                    + " VALUES (?, ?, ?, ?, ?5, ?5, ?, ?5, ?)", show);
    }

    /** Lets the background loads finish until the list shows these titles. */
    public static ListView waitForTitles(Fragment fragment, String... titles) throws InterruptedException {
        // Same 500 rounds of 10 ms polling as waitForRows, but it waits for exact titles instead
        // of a new adapter, so it also returns at once when the list already matches.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            final ListView list = list(fragment);
            if (list.getAdapter() != null && list.getVisibility() == View.VISIBLE && column(list, "Title").equals(Arrays.asList(titles)))
                return list;
            Thread.sleep(10);
        }
        // The message includes the titles shown last, which tells a wrong order apart from a load
        // that never finished.
        throw new AssertionError("the list never showed " + Arrays.asList(titles) + ", but " + column(list(fragment), "Title"));
    }

    static View dateCell(Fragment fragment, int position) {
        final RecyclerView dates = (RecyclerView) fragment.getView().findViewById(R.id.dates_recyclerview);
        // findViewHolderForAdapterPosition only finds laid-out cells; here position 0 is today and
        // 1 tomorrow.
        return dates.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Chooses the venue filter's item through the bar's second button, as the picker answers. */
    static GOFilterList pickVenue(Activity activity, Fragment fragment, int item) {
        ((ViewGroup) fragment.getView().findViewById(R.id.schedule_filter_bar)).getChildAt(1).performClick();
        final ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        final GOFilterList venues = (GOFilterList) picker.intent.getSerializableExtra(GOFilterPickerActivity.ARGS_FILTER_LIST);
        // Sets the choice on the list the fragment sent and returns it as a RESULT_OK intent,
        // without running the picker screen.
        venues.setCurrentItem(venues.getItems().get(item));
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().putExtra(GOFilterPickerActivity.ARGS_FILTER_LIST, venues));
        return venues;
    }

    @Test
    public void theDailyListShowsTheDaysShowsByHourOrByVenue() throws Exception {
        final Fragment fragment = topFragment(openFeature(context, FeatureHelper.FEATURE_SHOWS_DAILY));
        // Sorted by start time: Bravo at 19:00, Alpha at 21:00, Dance at 22:00.
        ListView list = waitForTitles(fragment, "Bravo", "Alpha", "Dance");
        assertEquals(Arrays.asList("Main Stage", "Club", "Main Stage"), column(list, "VenueTitle"));

        // Date cell 1 is tomorrow, which has only Charlie.
        dateCell(fragment, 1).performClick();
        waitForTitles(fragment, "Charlie");

        dateCell(fragment, 0).performClick();
        waitForTitles(fragment, "Bravo", "Alpha", "Dance");
        ((ViewGroup) fragment.getView().findViewById(R.id.schedule_sort_order_view)).getChildAt(1).performClick();
        list = waitForTitles(fragment, "Bravo", "Dance", "Alpha");
        assertEquals(Arrays.asList("Main Stage", null, "Club"), column(list, null));
    }

    @Test
    public void theFullListHasDayHeadersAndTheVenueFilterNarrowsItAndDisablesEmptyDays() throws Exception {
        final RecordingActivity activity = openFeature(context, FeatureHelper.FEATURE_SHOWS_FULL);
        final Fragment fragment = topFragment(activity);
        final ListView list = waitForTitles(fragment, "Bravo", "Alpha", "Dance", "Charlie");
        // Day headers use the EEEdMMMM format and sit only on the first show of each day.
        final String today = GCDateUtils.formatDate(context, GCDateUtils.DateFormat.EEEdMMMM, TODAY);
        assertEquals(Arrays.asList(today, null, null, GCDateUtils.formatDate(context, GCDateUtils.DateFormat.EEEdMMMM, TOMORROW)), column(list, null));
        // Tomorrow's cell starts enabled because Charlie plays then.
        assertTrue(dateCell(fragment, 1).isEnabled());

        // With the tag filter, the bar's second button is the venue filter.
        final GOFilterList venues = pickVenue(activity, fragment, 2);
        assertEquals(null, venues.getItems().get(0));
        assertEquals("Main Stage", venues.getItems().get(2).getText());

        waitForTitles(fragment, "Bravo", "Dance");
        // With only Main Stage left, tomorrow has no show, so its cell is disabled while today's
        // stays enabled.
        assertFalse(dateCell(fragment, 1).isEnabled());
        assertTrue(dateCell(fragment, 0).isEnabled());
    }

    @Test
    public void theMonthButtonOpensTheCalendarAfterEveryDateWasDisabledOnce() {
        // A plain Activity hosts the picker alone, without any schedule fragment.
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final GODatePickerView picker = new GODatePickerView(activity);
        activity.setContentView(picker);
        final List<DateInfo> dates = new ArrayList<>();
        final List<Integer> all = new ArrayList<>();
        for (int i = 0; i < 13; i++) { // more than 12 dates: the button opens the month calendar
            dates.add(new DateInfo(GCDateUtils.dateByAddingDays(TODAY, i)));
            all.add(i);
        }
        picker.initDatePicker(dates, null, null);
        // Every date is disabled once, then a second call passes only date 0; the month button
        // must still open the calendar after this.
        picker.disableDates(all);
        picker.disableDates(Arrays.asList(0));

        picker.findViewById(R.id.left_button).performClick();

        // The calendar opens as a popup window, which the shadow application records as the latest
        // one.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());
    }

    @Test
    public void aFullListRestoredInANewProcessKeepsItsVenue() throws Exception {
        final RecordingActivity activity = openFeature(context, FeatureHelper.FEATURE_SHOWS_FULL);
        waitForTitles(topFragment(activity), "Bravo", "Alpha", "Dance", "Charlie");
        pickVenue(activity, topFragment(activity), 2);
        waitForTitles(topFragment(activity), "Bravo", "Dance");

        final Bundle saved = new Bundle();
        // Saves state as the framework does before a process may be killed; a new activity is then
        // built from that bundle alone.
        InstrumentationRegistry.getInstrumentation().callActivityOnSaveInstanceState(activity, saved);
        // setup(saved) passes the bundle into the new activity's creation and restore, so the Main
        // Stage filter has to come back from it.
        final RecordingActivity restored = Robolectric.buildActivity(RecordingActivity.class, new Intent(Intent.ACTION_MAIN)).setup(saved).get();
        waitForTitles(topFragment(restored), "Bravo", "Dance");
    }

    @Test
    public void backFromAShowsDetailTheListKeepsOneVenueFilter() throws Exception {
        // With no tags there is no tag filter; the final checks expect the filter bar hidden and
        // the venue choice on the schedule_filter_picker button.
        GOSQLiteProvider.getInstance(context).getDatabase().execSQL("DELETE FROM Tags");
        final RecordingActivity activity = openFeature(context, FeatureHelper.FEATURE_SHOWS_FULL);
        // Lets the detail really be pushed, so the back button leads back to this list.
        activity.showsPushed = true;
        final Fragment fragment = topFragment(activity);
        waitForTitles(fragment, "Bravo", "Alpha", "Dance", "Charlie");

        // Position 2, after the header, is the second show, Alpha.
        list(fragment).performItemClick(null, 2, 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        final ArrayList<View> back = new ArrayList<>();
        // Finds the back button by its content description, text 100101 from GOTextManager.
        activity.getWindow().getDecorView().findViewsWithText(back, GOTextManager.from(context).getString(100101), View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        back.get(0).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The list comes back with all four shows and no venue chosen.
        waitForTitles(fragment, "Bravo", "Alpha", "Dance", "Charlie");
        assertEquals(View.GONE, fragment.getView().findViewById(R.id.schedule_filter_bar).getVisibility());
        // The picker must carry text 51304, with the filter bar still hidden.
        assertEquals(GOTextManager.from(context).getString(51304),
                ((TextView) fragment.getView().findViewById(R.id.schedule_filter_picker)).getText().toString());
    }

    @Test
    public void aStarStoresTheShowsFavouriteAndARowTapOpensItsDetail() throws Exception {
        final RecordingActivity activity = openFeature(context, FeatureHelper.FEATURE_SHOWS_DAILY);
        final ListView list = waitForTitles(topFragment(activity), "Bravo", "Alpha", "Dance");

        // Position 3, after the header, is Dance; its favourite is stored as type 0 with the
        // event's id 4, not the show's id.
        list.getAdapter().getView(3, null, list).findViewById(R.id.list_cell_favorite).performClick();
        assertTrue(GOFavoriteManager.from(context).isFavorite(0, 4));
        assertTrue(activity.favoriteToggledOn);

        // Position 1 is Bravo, and the detail opened is the artist's, type 2 with id 2, not the
        // show's own id 11.
        list.performItemClick(null, 1, 0);
        assertSame(DetailViewConfiguration.getDetailClassForType(2), activity.pushedClass);
        assertEquals(2, activity.pushedArgs.getInt("com.allevan.android.goevent.extra.GOEVENT_ID"));
        assertEquals(2, activity.pushedArgs.getInt("com.allevan.android.goevent.extra.GOEVENT_TYPE"));
    }
}
