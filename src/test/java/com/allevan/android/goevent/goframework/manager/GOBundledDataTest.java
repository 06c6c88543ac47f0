/*
 * Reads the data bundled with the app through its managers: config values, texts with and without
 * counts, colours, tags, home-screen rows and the festival's period. setUp resets the provider and
 * chooses language 0, whose texts the tests expect in English. Tests add or change rows through
 * db() before reading them back through a manager.
 */
package com.allevan.android.goevent.goframework.manager;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.allevan.android.goevent.derivation.Constants;
import com.allevan.android.goevent.gcframework.sqlite.GCSQLiteUtils;
import com.allevan.android.goevent.gcframework.util.GCDateUtils;
import com.allevan.android.goevent.goframework.sqlite.GOSQLiteProvider;
import com.allevan.android.goevent.goframework.sqlite.GOSQLiteProviderReset;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class GOBundledDataTest {
    private Context context;

    @Before
    public void setUp() throws Exception {
        GOSQLiteProviderReset.reset();
        context = RuntimeEnvironment.getApplication();
        // Set before anything is read, so an earlier test's language choice cannot leak in.
        GOLocaleManager.from(context).setPreferedLanguage(0);
    }

    /**
     * Fetched on every use rather than kept, so each statement goes to whatever database the
     * provider holds at that moment.
     */
    private SQLiteDatabase db() {
        return GOSQLiteProvider.getInstance(context).getDatabase();
    }

    @Test
    public void configTextsAndColoursOfTheCurrentLanguage() {
        GOConfigManager config = GOConfigManager.from(context);
        assertTrue(config.getBoolean("discover_during_mode"));
        assertFalse(config.getBoolean("left_menu_open"));
        assertEquals(2, config.getInt("discover_sortorder"));
        GOTextManager texts = GOTextManager.from(context);
        assertEquals("What's on", texts.getString(100102));
        // One text id gives the singular with a count of 1 and the plural with 3.
        assertEquals("in 1 day", texts.getStringQuantity(20004, 1, 1));
        assertEquals("in 3 days", texts.getStringQuantity(20004, 3, 3));
        // Colours come back as ARGB ints; 0xFFFFFFFF is opaque white.
        assertEquals(0xFFFFFFFF, GOColorManager.from(context).getColor("menubar_global"));

        // the settings close the database, then the managers read the other language's
        db().close();
        GOLocaleManager.from(context).setPreferedLanguage(1);
        // The same texts object now answers in language 1, so it reads the current language on
        // each call instead of keeping the first.
        assertEquals("Was läuft", texts.getString(100102));
    }

    @Test
    public void tagsAndVenueTags() {
        // The tag's colour is stored as a "#RRGGBB" string.
        db().execSQL("INSERT INTO Tags (_id, external_id, object_type, title, color) VALUES (?, ?, ?, ?, ?)",
                new Object[]{7, "x7", 2, "Rock", "#FF0000"});
        db().execSQL("INSERT INTO VenueTags (_id, external_id, title, color, can_associate_shows, image_suffix) VALUES (?, ?, ?, ?, ?, ?)",
                new Object[]{3, "v3", "Stage", "", 1, "a1"});

        GOTagManager.Tag tag = GOTagManager.from(context).getTag(7);
        assertEquals("Rock", tag.getText());
        assertEquals(2, tag.objectType);
        // #FF0000 comes back as 0xFFFF0000: a colour without alpha is read as opaque.
        assertEquals(0xFFFF0000, tag.getColor());
        GOTagManager.VenueTag venueTag = GOTagManager.from(context).getVenueTag(3);
        // An empty colour string reads as 0, and can_associate_shows stored as 1 reads as true.
        assertEquals(0, venueTag.color);
        assertTrue(venueTag.canAssociateShows);
        assertEquals("a1", venueTag.imageSuffix);
    }

    @Test
    public void homeFeatureBeforeAndAfterARowStarts() {
        // the bundled row shows "discover" from 2017-09-15
        db().execSQL("INSERT INTO MobileHomeScreen (date_start, feature_url) VALUES (?, ?)", new Object[]{"2017-09-16 12:00:00", "url/x"});
        GOMobileHomeScreenManager homeScreens = GOMobileHomeScreenManager.from(context);

        // A row applies from its date_start itself: at 11:59:59 the bundled row still holds, and
        // at 12:00:00 the new row does.
        assertEquals("discover", homeScreens.getCurrentHomeFeature(GCSQLiteUtils.datetimeFromSQLiteDate("2017-09-16 11:59:59")));
        assertEquals("url/x", homeScreens.getCurrentHomeFeature(GCSQLiteUtils.datetimeFromSQLiteDate("2017-09-16 12:00:00")));
        // before every start, the earliest row's
        assertEquals("discover", homeScreens.getCurrentHomeFeature(GCSQLiteUtils.dateFromSQLiteDate("2000-01-01")));
    }

    /**
     * Moves the configured start and end to days relative to today, so (1, 2) means tomorrow
     * through the day after; flush makes the following period checks see the new dates.
     */
    private void festivalDays(int fromToday, int toToday) {
        // Built from the real current date, so the tests hold on any day.
        Date today = new Date();
        db().execSQL("UPDATE AppConfiguration SET value = ? WHERE config_key = ?",
                new Object[]{GCSQLiteUtils.sqliteDateString(GCDateUtils.dateByAddingDays(today, fromToday)), "general_date_start"});
        db().execSQL("UPDATE AppConfiguration SET value = ? WHERE config_key = ?",
                new Object[]{GCSQLiteUtils.sqliteDateString(GCDateUtils.dateByAddingDays(today, toToday)), "general_date_end"});
        GOConfigManager.from(context).flush(context);
    }

    @Test
    public void periodOfTheFestivalDays() {
        GOConfigManager config = GOConfigManager.from(context);
        festivalDays(1, 2);
        // With the festival starting tomorrow, the go-live aware period is Before.
        assertEquals(Constants.GOSchedulePeriod.Before, config.getGoliveAwareCurrentPeriod());
        // With -1 as the first argument, a festival starting tomorrow already counts as During.
        assertEquals(Constants.GOSchedulePeriod.During, config.getCurrentPeriod(-1, 0));
        festivalDays(-2, 0);
        // From two days ago through today gives During, so the end day itself is included.
        assertEquals(Constants.GOSchedulePeriod.During, config.getCurrentPeriod(0, 0));
        festivalDays(-2, -1);
        // Ended yesterday gives After, but a second argument of 1 turns it back to During.
        assertEquals(Constants.GOSchedulePeriod.After, config.getCurrentPeriod(0, 0));
        assertEquals(Constants.GOSchedulePeriod.During, config.getCurrentPeriod(0, 1));
    }
}
