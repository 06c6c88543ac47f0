/*
 * Checks that the right-hand drawer of the main mobile activity lists starred artists that have a
 * show first, with the show's day and time, then starred artists without one. It also checks that
 * tapping an entry starts an activity carrying that artist's id. The database is seeded after a
 * reset and onboarding is marked finished, then the activity is started under Robolectric; only
 * after that are two artists starred and the list awaited.
 */
package com.allevan.android.goevent.root.mobile;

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
import com.allevan.android.goevent.goframework.GODetailsIntent;
import com.allevan.android.goevent.goframework.manager.GOFavoriteManager;
import com.allevan.android.goevent.goframework.model.GODatabaseHashMap;
import com.allevan.android.goevent.goframework.sqlite.GOSQLiteProvider;
import com.allevan.android.goevent.goframework.sqlite.GOSQLiteProviderReset;
import com.allevan.android.goevent.goframework.util.GOUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RightMenuFragmentTest {

    @Test
    public void listsTheStarredArtistsShowWithDayAndTimeThenTheFavouriteWithoutShow() throws Exception {
        GOSQLiteProviderReset.reset();
        final Context context = RuntimeEnvironment.getApplication();
        final SQLiteDatabase db = GOSQLiteProvider.getInstance(context).getDatabase();
        db.execSQL("INSERT INTO Venues (_id, title) VALUES (1, 'Main Stage')");
        db.execSQL("INSERT INTO Artists (_id, title) VALUES (1, 'Zulu'), (2, 'Alpha'), (3, 'Other')");
        // Only artist 1 gets a show; object_type 2 matches the first argument of setFavorite
        // below, and artists 2 and 3 have none.
        db.execSQL("INSERT INTO Shows (_id, object_type, object_id, venue_id, ref_date, date_start, time_start, date_end, time_end)"
                + " VALUES (10, 2, 1, 1, '2030-06-14', '2030-06-14', '20:00:00', '2030-06-14', '21:00:00')");
        // commit, unlike apply, writes before returning, so the flag is already stored when the
        // activity is built.
        context.getSharedPreferences(GOUtils.SHARED_PREFS, Context.MODE_PRIVATE).edit()
                .putBoolean(GOUtils.getOnBoardingIsFinishedKey(), true).commit();
        final MainMobileActivity activity = Robolectric.buildActivity(MainMobileActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        // Alpha (2) is starred before Zulu (1) and sorts first by title, so Zulu leading can only
        // come from its show.
        GOFavoriteManager.from(context).setFavorite(2, 2, true);
        GOFavoriteManager.from(context).setFavorite(2, 1, true);
        final ViewGroup menu = (ViewGroup) activity.getSupportFragmentManager().findFragmentById(R.id.right_drawer).getView();
        final ListView list = (ListView) menu.getChildAt(1);
        // The list fills after the stars are set; up to 500 rounds of idling plus 10 ms sleeps
        // give it about five seconds before the count is asserted.
        for (int i = 0; i < 500 && list.getCount() != 2; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals(2, list.getCount());
        assertEquals("Zulu", ((GODatabaseHashMap) list.getItemAtPosition(0)).getString("Title"));
        assertEquals("Alpha", ((GODatabaseHashMap) list.getItemAtPosition(1)).getString("Title"));
        final ArrayList<View> dayAndTime = new ArrayList<>();
        // Builds row 0 through the adapter to check that exactly one of its views shows the show's
        // date with start and end times.
        list.getAdapter().getView(0, null, list).findViewsWithText(dayAndTime, "Fri 14 June, 20:00 - 21:00", View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, dayAndTime.size());

        // Position 1 is Alpha, artist 2, hence the expected id.
        list.performItemClick(null, 1, 0);
        final Bundle args = shadowOf(activity).getNextStartedActivity().getBundleExtra(FeatureHelper.EXTRA_FRAGMENT_ARGS);
        assertEquals(2, args.getInt(GODetailsIntent.EXTRA_ID));
    }
}
