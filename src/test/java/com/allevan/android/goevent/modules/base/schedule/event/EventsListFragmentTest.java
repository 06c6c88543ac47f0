/*
 * Writes two events into the reset database, opens the events feature through
 * ScheduleListTestSupport, and checks the alphabetical order, the letter headers and the detail
 * opened by a row tap. Events go out as type 0 here, where artists use 2.
 */
package com.allevan.android.goevent.modules.base.schedule.event;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.widget.ListView;

import com.allevan.android.goevent.derivation.DetailViewConfiguration;
import com.allevan.android.goevent.derivation.FeatureHelper;
import com.allevan.android.goevent.goframework.sqlite.GOSQLiteProvider;
import com.allevan.android.goevent.goframework.sqlite.GOSQLiteProviderReset;
import com.allevan.android.goevent.modules.base.schedule.ScheduleListTestSupport.RecordingActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import static com.allevan.android.goevent.modules.base.schedule.ScheduleListTestSupport.column;
import static com.allevan.android.goevent.modules.base.schedule.ScheduleListTestSupport.openFeature;
import static com.allevan.android.goevent.modules.base.schedule.ScheduleListTestSupport.topFragment;
import static com.allevan.android.goevent.modules.base.schedule.ScheduleListTestSupport.waitForRows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

@RunWith(RobolectricTestRunner.class)
public class EventsListFragmentTest {

    @Test
    public void listsTheEventsByTitleAndARowTapOpensTheEventsDetail() throws Exception {
        GOSQLiteProviderReset.reset();
        final Context context = RuntimeEnvironment.getApplication();
        final SQLiteDatabase db = GOSQLiteProvider.getInstance(context).getDatabase();
        // Inserted as 'Parade' then 'Fireworks', so the expected order comes from sorting by title
        // and not from insertion order or id.
        db.execSQL("INSERT INTO Events (_id, title) VALUES (?, ?), (?, ?)", new Object[]{5, "Parade", 6, "Fireworks"});

        final RecordingActivity activity = openFeature(context, FeatureHelper.FEATURE_EVENTS);
        // null as previous accepts the first adapter that shows the two rows.
        final ListView list = waitForRows(topFragment(activity), 2, null);
        assertEquals(Arrays.asList("Fireworks", "Parade"), column(list, "Title"));
        assertEquals(Arrays.asList("F", "P"), column(list, null));

        // Position 2 counts the header view, so it is the second row, 'Parade' with id 5.
        list.performItemClick(null, 2, 0);
        // The pushed class and arguments are only recorded; RecordingActivity does not show the
        // detail.
        assertSame(DetailViewConfiguration.getDetailClassForType(0), activity.pushedClass);
        assertEquals(5, activity.pushedArgs.getInt("com.allevan.android.goevent.extra.GOEVENT_ID"));
        assertEquals(0, activity.pushedArgs.getInt("com.allevan.android.goevent.extra.GOEVENT_TYPE"));
    }
}
