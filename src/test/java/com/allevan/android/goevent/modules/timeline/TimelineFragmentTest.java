/*
 * Drives the daily shows list into its timeline: shows are written through ShowsListFragmentTest,
 * the shows feature is opened in a recording activity, and the intent the left button starts is
 * used to build TimelineActivity. The timeline view is polled until its rows exist, then each
 * row's children are read as text@leftMargin, so both the label and the horizontal position are
 * checked. A tap on a show's cell must start a DetailFragment with that show's id and type.
 */
package com.allevan.android.goevent.modules.timeline;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.allevan.android.goevent.R;
import com.allevan.android.goevent.derivation.FeatureHelper;
import com.allevan.android.goevent.modules.base.detail.DetailFragment;
import com.allevan.android.goevent.modules.base.schedule.ScheduleListTestSupport.RecordingActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.allevan.android.goevent.modules.base.schedule.ScheduleListTestSupport.openFeature;
import static com.allevan.android.goevent.modules.base.schedule.ScheduleListTestSupport.topFragment;
import static com.allevan.android.goevent.modules.base.schedule.show.ShowsListFragmentTest.waitForTitles;
import static com.allevan.android.goevent.modules.base.schedule.show.ShowsListFragmentTest.writeShows;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TimelineFragmentTest {

    /** @return the texts of the timeline's row, each with its left edge */
    private static List<String> row(ViewGroup rows, int index) {
        final List<String> texts = new ArrayList<>();
        final ViewGroup row = (ViewGroup) rows.getChildAt(index);
        for (int i = 0; i < row.getChildCount(); i++)
            texts.add(((TextView) row.getChildAt(i)).getText() + "@" + ((FrameLayout.LayoutParams) row.getChildAt(i).getLayoutParams()).leftMargin);
        return texts;
    }

    @Test
    public void theShowListsTimelineShowsEachShowInItsVenuesRowAtItsTimeAndATapOpensItsDetail() throws Exception {
        final Context context = RuntimeEnvironment.getApplication();
        writeShows(context);
        final RecordingActivity list = openFeature(context, FeatureHelper.FEATURE_SHOWS_DAILY);
        final Fragment shows = topFragment(list);
        // Waits until the list shows its three shows before tapping the left button, which opens
        // the timeline.
        waitForTitles(shows, "Bravo", "Alpha", "Dance");
        shows.getView().findViewById(R.id.left_button).performClick();

        // The recording activity keeps the intent instead of starting it, so the timeline is built
        // from it by hand.
        final Intent timelineIntent = shadowOf(list).getNextStartedActivity();
        final TimelineActivity timeline = Robolectric.buildActivity(TimelineActivity.class, timelineIntent).setup().get();
        ViewGroup rows = null;
        // Polls up to 500 rounds until the row container has children, each round going two
        // getChildAt(0) levels down from the fragment's root view.
        for (int i = 0; i < 500 && (rows == null || rows.getChildCount() == 0); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            rows = (ViewGroup) ((ViewGroup) timeline.getFragmentManager().findFragmentById(R.id.fragment).getView()).getChildAt(0);
            rows = (ViewGroup) rows.getChildAt(0);
            Thread.sleep(10);
        }

        // The hours from the first start (19:00) to the last end (23:00), right of the venues.
        final float dp = context.getResources().getDisplayMetrics().density;
        // Venue names take a 100 dp column and each hour 120 dp, truncated to whole pixels; at
        // density 1.5, venues is 150 and hour 180, so 21h sits at 150 + 360 = 510.
        final int venues = (int) (100 * dp), hour = (int) (120 * dp);
        // Row 0 is the hour header, followed by one row per venue.
        assertEquals(3, rows.getChildCount());
        assertEquals(Arrays.asList("19h@" + venues, "20h@" + (venues + hour), "21h@" + (venues + 2 * hour), "22h@" + (venues + 3 * hour)), row(rows, 0));
        // Bravo starts at the first hour, 19:00, and Dance three hours later on Main Stage, while
        // Alpha at 21:00 is Club's only show.
        assertEquals(Arrays.asList("Main Stage@0", "Bravo@" + venues, "Dance@" + (venues + 3 * hour)), row(rows, 1));
        assertEquals(Arrays.asList("Club@0", "Alpha@" + (venues + 2 * hour)), row(rows, 2));

        ((ViewGroup) rows.getChildAt(2)).getChildAt(1).performClick();
        final Intent detail = shadowOf(timeline).getNextStartedActivity();
        assertEquals(DetailFragment.class.getName(), detail.getStringExtra(FeatureHelper.EXTRA_FRAGMENT_CLASS));
        final Bundle args = detail.getBundleExtra(FeatureHelper.EXTRA_FRAGMENT_ARGS);
        // The extras are read by their literal keys, and Alpha's are id 1 and type 2.
        assertEquals(1, args.getInt("com.allevan.android.goevent.extra.GOEVENT_ID"));
        assertEquals(2, args.getInt("com.allevan.android.goevent.extra.GOEVENT_TYPE"));
    }
}
