/*
 * Checks the artists list: its order and letter headers, the headliner sort, tag filtering through
 * the filter picker, favourite stars and row taps. setUp writes one tag and four artists straight
 * into the reset database, two of them tagged and given a sort_order. It then opens the artists
 * feature and waits for all four rows, so each test starts from a loaded list. The
 * RecordingActivity records detail pushes and the favourite notice instead of showing new screens.
 */
package com.allevan.android.goevent.modules.base.schedule.artist;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.allevan.android.goevent.R;
import com.allevan.android.goevent.derivation.DetailViewConfiguration;
import com.allevan.android.goevent.derivation.FeatureHelper;
import com.allevan.android.goevent.goframework.filter.GOFilterList;
import com.allevan.android.goevent.goframework.filter.GOFilterPickerActivity;
import com.allevan.android.goevent.goframework.manager.GOFavoriteManager;
import com.allevan.android.goevent.goframework.model.GODatabaseHashMap;
import com.allevan.android.goevent.goframework.sqlite.GOSQLiteProvider;
import com.allevan.android.goevent.goframework.sqlite.GOSQLiteProviderReset;
import com.allevan.android.goevent.modules.base.schedule.ScheduleListTestSupport.RecordingActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;
import java.util.Collections;

import static com.allevan.android.goevent.modules.base.schedule.ScheduleListTestSupport.column;
import static com.allevan.android.goevent.modules.base.schedule.ScheduleListTestSupport.list;
import static com.allevan.android.goevent.modules.base.schedule.ScheduleListTestSupport.openFeature;
import static com.allevan.android.goevent.modules.base.schedule.ScheduleListTestSupport.topFragment;
import static com.allevan.android.goevent.modules.base.schedule.ScheduleListTestSupport.waitForRows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ArtistsListFragmentTest {

    private RecordingActivity activity;
    private ArtistsListFragment fragment;

    @Before
    public void setUp() throws Exception {
        // Reset comes before the inserts, so these rows are the only artists and tags.
        GOSQLiteProviderReset.reset();
        final Context context = RuntimeEnvironment.getApplication();
        final SQLiteDatabase db = GOSQLiteProvider.getInstance(context).getDatabase();
        // Tag 7 belongs to artists, object_type 2, and its colour '#FFFF0000' is expected back as
        // Color.RED on filtered rows.
        db.execSQL("INSERT INTO Tags (_id, object_type, title, color) VALUES (7, 2, 'Rock', '#FFFF0000')");
        // Columns are id, title, sort_order and tags: artists 1 and 3 are tagged and have a
        // sort_order, 2 and 4 have neither, and the mixed case and accent test the title sort.
        final Object[][] artists = {{1, "Zebra Band", 2, "7"}, {2, "alpha", null, null}, {3, "Émile", 1, "7"}, {4, "Beta", null, null}};
        for (Object[] artist : artists)
            db.execSQL("INSERT INTO Artists (_id, title, sort_order, tags) VALUES (?, ?, ?, ?)", artist);
        // The link table tags artists 1 and 3; the filter test expects exactly these two to
        // remain.
        db.execSQL("INSERT INTO ArtistsTags (object_id, tag_id) VALUES (1, 7), (3, 7)");

        activity = openFeature(context, FeatureHelper.FEATURE_ARTISTS);
        fragment = (ArtistsListFragment) topFragment(activity);
        // With null as previous, the first adapter that shows four rows is accepted.
        waitForRows(fragment, 4, null);
    }

    @Test
    public void listsTheArtistsByTitleWithLetterHeadersThenByHeadliners() throws Exception {
        ListView list = list(fragment);
        // The sort ignores case and accents: 'alpha' comes before 'Beta', and 'Émile' sits under
        // the letter E between 'Beta' and 'Zebra Band'.
        assertEquals(Arrays.asList("alpha", "Beta", "Émile", "Zebra Band"), column(list, "Title"));
        assertEquals(Arrays.asList("A", "B", "E", "Z"), column(list, null));

        final ViewGroup sortOrders = (ViewGroup) fragment.getView().findViewById(R.id.schedule_sort_order_view);
        // After the second sort button, artists with a sort_order lead, 'Émile' (1) before 'Zebra
        // Band' (2), and no row has a letter header.
        sortOrders.getChildAt(1).performClick();
        // Passing the old adapter makes the wait last until the reordered list has replaced it.
        list = waitForRows(fragment, 4, list.getAdapter());
        assertEquals(Arrays.asList("Émile", "Zebra Band"), column(list, "Title").subList(0, 2));
        assertEquals(Collections.nCopies(4, null), column(list, null));
    }

    @Test
    public void aPickedTagNarrowsTheListAndColoursItsRows() throws Exception {
        fragment.getView().findViewById(R.id.schedule_filter_picker).performClick();
        // The fragment only starts the picker for a result; the test builds the picker itself from
        // that intent.
        final ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(GOFilterPickerActivity.class.getName(), picker.intent.getComponent().getClassName());

        // The picker really starts and draws its rows, the null "all" row first; a tap on "Rock" answers.
        final GOFilterPickerActivity pickerActivity = Robolectric.buildActivity(GOFilterPickerActivity.class, picker.intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        final ListView rows = (ListView) ((ViewGroup) pickerActivity.findViewById(android.R.id.content)).getChildAt(0);
        final GOFilterList filter = (GOFilterList) picker.intent.getSerializableExtra(GOFilterPickerActivity.ARGS_FILTER_LIST);
        assertEquals(filter.getTitle(), ((TextView) rows.getChildAt(0)).getText().toString());
        assertEquals("Rock", ((TextView) rows.getChildAt(1)).getText().toString());
        // Position 1 is 'Rock', because position 0 is the unfiltered entry.
        rows.performItemClick(rows.getChildAt(1), 1, 1);
        // Hands the picker's own result code and intent back to the list's activity, as a
        // returning picker would.
        shadowOf(activity).receiveResult(picker.intent, shadowOf(pickerActivity).getResultCode(), shadowOf(pickerActivity).getResultIntent());

        final ListView list = waitForRows(fragment, 2, list(fragment).getAdapter());
        assertEquals(Arrays.asList("Émile", "Zebra Band"), column(list, "Title"));
        // Position 1, the first row after the header, is 'Émile'; its colour comes from tag 7.
        assertEquals(Color.RED, ((GODatabaseHashMap) list.getAdapter().getItem(1)).getTagColor());
    }

    @Test
    public void aStarTapStoresTheFavouriteShownAfterAReload() throws Exception {
        ListView list = list(fragment);
        // Position 1, the first row after the header, is artist 2 'alpha', which the favourite
        // check reads as type 2 and id 2.
        View cell = list.getAdapter().getView(1, null, list);
        assertFalse(cell.findViewById(R.id.list_cell_favorite).isSelected());
        cell.findViewById(R.id.list_cell_favorite).performClick();
        assertTrue(GOFavoriteManager.from(activity).isFavorite(2, 2));
        assertTrue(activity.favoriteToggledOn);

        // Re-running the tag filter loads a new adapter, so the selected star must come from the
        // stored favourite and not from the old view.
        fragment.onSelectTagFilter();
        list = waitForRows(fragment, 4, list.getAdapter());
        cell = list.getAdapter().getView(1, null, list);
        assertTrue(cell.findViewById(R.id.list_cell_favorite).isSelected());
    }

    @Test
    public void aRowTapOpensTheArtistsDetail() {
        // Position 3 counts the header view, so it is the third artist, 'Émile' with id 3.
        list(fragment).performItemClick(null, 3, 0);

        assertSame(DetailViewConfiguration.getDetailClassForType(2), activity.pushedClass);
        assertEquals(3, activity.pushedArgs.getInt("com.allevan.android.goevent.extra.GOEVENT_ID"));
        assertEquals(2, activity.pushedArgs.getInt("com.allevan.android.goevent.extra.GOEVENT_TYPE"));
    }
}
