/*
 * Covers how GOSQLiteProvider sets up the schedule databases. A first start copies the bundled
 * file of every language at version 3, records that version and opens the current language. A
 * later start reuses the stored file. A version recorded without its files leads to a copy that
 * deleteDeprecatedDatabases keeps.
 */
package com.allevan.android.goevent.goframework.sqlite;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.allevan.android.goevent.goframework.manager.GOLocaleManager;
import com.allevan.android.goevent.goframework.manager.GOUpdateManager;
import com.allevan.android.goevent.goframework.util.Build;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class GOSQLiteProviderTest {
    private Context context;

    @Before
    public void setUp() throws Exception {
        GOSQLiteProviderReset.reset();
        context = RuntimeEnvironment.getApplication();
    }

    private File file(int language) {
        // Version 3 is the bundled one, so this is the path a first start copies that language to.
        return context.getDatabasePath(Build.getDatabaseName(language, 3));
    }

    @Test
    public void firstStartCopiesEveryLanguageThenReopens() throws Exception {
        SQLiteDatabase db = GOSQLiteProvider.getInstance(context).getDatabase();

        int language = GOLocaleManager.from(context).getLanguage();
        assertEquals(file(language).getAbsolutePath(), db.getPath());
        // Both languages are copied even though only the current one is opened.
        assertTrue(file(0).exists() && file(1).exists());
        assertEquals(3, GOUpdateManager.from(context).getCurrentDatabaseVersion());
        assertEquals(3, db.getVersion());

        // a second start opens the stored copy as it is: a copy would drop this row
        db.execSQL("UPDATE Texts SET value = ? WHERE _id = ?", new Object[]{"kept", 1});
        // Dropping the provider makes the next getInstance reopen from disk, as a new start would.
        GOSQLiteProviderReset.reset();
        db = GOSQLiteProvider.getInstance(context).getDatabase();
        Cursor c = db.rawQuery("SELECT value FROM Texts WHERE _id = 1", null);
        c.moveToFirst();
        assertEquals("kept", c.getString(0));
        c.close();
    }

    @Test
    public void reinstalledBundleIsNotDeprecated() {
        // version 3 recorded but its files gone: the bundle is copied again and stays in use
        context.getSharedPreferences("goevent", Context.MODE_PRIVATE).edit()
                .putInt("current_database_version_hamburgcruisedays2017_3db468cb", 3).commit();
        GOSQLiteProvider provider = GOSQLiteProvider.getInstance(context);
        provider.getDatabase();

        // Must not delete the files of the recorded version that getDatabase has just copied back.
        provider.deleteDeprecatedDatabases();

        assertTrue(file(GOLocaleManager.from(context).getLanguage()).exists());
    }
}
