/*
 * Checks the tag-limited artist lists against a small data set. setUp inserts three tags and three
 * artists into a freshly reset database. titles() runs the list query of a formatter and returns
 * the artist titles in order. offered() waits until the formatter has loaded the tags it offers
 * for picking. The restricted formatter keeps only objects with the given tags; the filtered one
 * leaves out objects with excluded tags and can be narrowed by a picked tag.
 */
package com.allevan.android.goevent.goframework.tag;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import com.allevan.android.goevent.Requests;
import com.allevan.android.goevent.goframework.manager.GOTagManager;
import com.allevan.android.goevent.goframework.sqlite.GOSQLiteCursorLoader;
import com.allevan.android.goevent.goframework.sqlite.GOSQLiteProvider;
import com.allevan.android.goevent.goframework.sqlite.GOSQLiteProviderReset;
import com.allevan.android.goevent.goframework.tag.filtered.ListFilteredTagFormatter;
import com.allevan.android.goevent.goframework.tag.restricted.ListRestrictedTagFormatter;
import com.allevan.android.goevent.goframework.util.GOUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ListTagFormatterTest {

    private Context context;

    @Before
    public void setUp() throws Exception {
        GOSQLiteProviderReset.reset();
        context = RuntimeEnvironment.getApplication();
        final SQLiteDatabase db = GOSQLiteProvider.getInstance(context).getDatabase();
        // Links: A has Rock and Jazz, B has Jazz, C has Pop; the tags all share object_type 2.
        db.execSQL("INSERT INTO Tags (_id, object_type, title) VALUES (7, 2, 'Rock'), (8, 2, 'Jazz'), (9, 2, 'Pop')");
        db.execSQL("INSERT INTO Artists (_id, title) VALUES (1, 'A'), (2, 'B'), (3, 'C')");
        db.execSQL("INSERT INTO ArtistsTags (object_id, tag_id) VALUES (1, 7), (1, 8), (2, 8), (3, 9)");
    }

    private List<String> titles(ListTagFormatter formatter) {
        // loadInBackground is called on the test thread, so the cursor is complete when it
        // returns.
        final Cursor cursor = new GOSQLiteCursorLoader(context, Requests.ARTISTS_LIST, formatter, false, "Title", null).loadInBackground();
        final List<String> titles = new ArrayList<>();
        while (cursor.moveToNext())
            titles.add(cursor.getString(cursor.getColumnIndex("Title")));
        cursor.close();
        return titles;
    }

    /** @return the titles of the tags the formatter offers, once loaded */
    private static Set<String> offered(AbstractScheduleTagFormatter formatter) throws InterruptedException {
        formatter.initialize();
        // Tags load asynchronously and getTags() stays null until they are delivered. The loop
        // polls up to 500 times at 10 ms (about 5 s), idling the main looper so a posted result
        // can arrive. If the tags never come, iterating getTags() fails the test.
        for (int i = 0; i < 500 && formatter.getTags() == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        final Set<String> titles = new HashSet<>();
        for (GOTagManager.Tag tag : formatter.getTags())
            titles.add(tag.getText());
        return titles;
    }

    @Test
    public void aRestrictedListShowsAndOffersOnlyItsTags() throws Exception {
        // Restricting to tags 7 and 9 keeps A (Rock) and C (Pop); B has only Jazz and is left out.
        final ListRestrictedTagFormatter formatter = new ListRestrictedTagFormatter(context, null, new int[]{7, 9}, GOUtils.BaseType.ARTIST, 51301);
        assertEquals(Arrays.asList("A", "C"), titles(formatter));
        assertEquals(new HashSet<>(Arrays.asList("Rock", "Pop")), offered(formatter));
    }

    @Test
    public void excludedTagsLeaveTheirObjectsOutAndAPickedTagNarrowsTheRest() throws Exception {
        // Excluding tag 9 drops C, the only Pop object, and Pop is no longer offered.
        final ListFilteredTagFormatter formatter = new ListFilteredTagFormatter(context, null, null, new int[]{9}, GOUtils.BaseType.ARTIST, 51301);
        assertEquals(Arrays.asList("A", "B"), titles(formatter));
        assertEquals(new HashSet<>(Arrays.asList("Rock", "Jazz")), offered(formatter));

        // Picking Rock on top of the exclusion leaves A, since B has only Jazz.
        formatter.setCurrentTag(GOTagManager.from(context).getTag(7));
        assertEquals(Arrays.asList("A"), titles(formatter));
    }
}
