/*
 * Robolectric tests of the what's-on button and its popup on the main screen. setUp resets the
 * database, marks onboarding finished, and inserts one venue, three artists and three shows timed
 * relative to the current time. Each test builds MainMobileActivity and looks for the button by
 * its content description. Setting the app's start and end dates to today makes the button appear;
 * the popup then lists shows by how close they are.
 */
package com.allevan.android.goevent.modules.base.whatson;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;

import com.allevan.android.goevent.R;
import com.allevan.android.goevent.gcframework.sqlite.GCSQLiteUtils;
import com.allevan.android.goevent.goframework.sqlite.GOSQLiteProvider;
import com.allevan.android.goevent.goframework.sqlite.GOSQLiteProviderReset;
import com.allevan.android.goevent.goframework.util.GOUtils;
import com.allevan.android.goevent.goframework.util.Time;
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
import java.util.Date;

import static com.allevan.android.goevent.modules.base.schedule.ScheduleListTestSupport.column;
import static com.allevan.android.goevent.modules.base.schedule.ScheduleListTestSupport.waitForRows;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WhatsOnFragmentTest {

    private SQLiteDatabase db;

    /** Shows on air, starting within three hours, and tomorrow. */
    @Before
    public void setUp() throws Exception {
        GOSQLiteProviderReset.reset();
        final Context context = RuntimeEnvironment.getApplication();
        context.getSharedPreferences(GOUtils.SHARED_PREFS, Context.MODE_PRIVATE).edit()
                .putBoolean(GOUtils.getOnBoardingIsFinishedKey(), true).commit();
        db = GOSQLiteProvider.getInstance(context).getDatabase();
        db.execSQL("INSERT INTO Venues (_id, title) VALUES (1, 'Main Stage')");
        db.execSQL("INSERT INTO Artists (_id, title) VALUES (1, 'On Air'), (2, 'Soon'), (3, 'Tomorrow')");
        final long now = System.currentTimeMillis();
        // Each row is {artist id, start offset, end offset} in minutes. Artist 1 began 30 minutes
        // ago and ends in 30, so it is on air. Artist 2 runs from 120 to 180 minutes ahead. Artist
        // 3 starts 1500 minutes (25 hours) ahead.
        final long[][] shows = {{1, -30, 30}, {2, 120, 180}, {3, 1500, 1560}};
        for (long[] show : shows) {
            // The datetime string is split on its space into the date and time columns. Offsets
            // are scaled by Time.GD_MINUTE.
            final String[] start = GCSQLiteUtils.sqliteDatetimeString(new Date(now + show[1] * Time.GD_MINUTE)).split(" ");
            final String[] end = GCSQLiteUtils.sqliteDatetimeString(new Date(now + show[2] * Time.GD_MINUTE)).split(" ");
            // In SQLite a bare ? after ?1 takes the next index, so the five values bind to 1 to 5.
            // ?1 appears twice, which makes each show's object_id equal its id and links show n to
            // artist n.
            db.execSQL("INSERT INTO Shows (_id, object_type, object_id, venue_id, date_start, time_start, date_end, time_end)"
                    + " VALUES (?1, 2, ?1, 1, ?, ?, ?, ?)", new Object[]{show[0], start[0], start[1], end[0], end[1]});
        }
    }

    /** @return the what's-on button if it is visible */
    private static ArrayList<View> startAndFindButton() {
        // The two-second idle lets delayed startup work finish before the view tree is searched.
        // The match is on content description, not visible text.
        final MainMobileActivity activity = Robolectric.buildActivity(MainMobileActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        final ArrayList<View> button = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(button, "What's on", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        return button;
    }

    @Test
    public void duringTheFestivalThePopupListsTheShowsOnAirAndWithinThreeHoursElseTheNext() throws Exception {
        // Both festival dates set to today make the current day fall within the festival.
        db.execSQL("UPDATE AppConfiguration SET value = ? WHERE config_key IN ('general_date_start', 'general_date_end')",
                new Object[]{GCSQLiteUtils.sqliteDateString(new Date())});
        final ArrayList<View> button = startAndFindButton();
        assertEquals(1, button.size());

        button.get(0).performClick();
        final Fragment fragment = ((MainMobileActivity) button.get(0).getContext()).getFragmentManager().findFragmentById(R.id.popup_whatson_content);
        // Tomorrow's show is left out while something is on air or within three hours.
        assertEquals(Arrays.asList("On Air", "Soon"), column(waitForRows(fragment, 2, null), "Title"));

        // Only tomorrow's show remains; refreshWhatsOn reloads the list, which then falls back to
        // the next show.
        db.execSQL("DELETE FROM Shows WHERE _id < 3");
        ((WhatsOnFragment) fragment).refreshWhatsOn();
        assertEquals(Arrays.asList("Tomorrow"), column(waitForRows(fragment, 1, null), "Title"));
    }

    @Test
    public void outsideTheFestivalTheButtonIsHidden() {
        // setUp never touches the festival dates, so the button is not shown.
        assertEquals(0, startAndFindButton().size());
    }
}
