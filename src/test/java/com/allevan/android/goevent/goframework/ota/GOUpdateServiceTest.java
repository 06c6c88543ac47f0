/*
 * Checks the over-the-air update path from start to end: files placed on a LocalServer stand for
 * the update server, then the GOUpdateService start that the application queued is run, and the
 * test reads back texts, maps, version numbers, database files, design images and OTA broadcasts.
 * setUp must run the two resets before any manager reads data, so that this test's fresh data
 * folder is opened. It also registers a receiver that logs the type of every OTA broadcast in
 * order. Each test serves a different set of files and runs the update exactly once.
 */
package com.allevan.android.goevent.goframework.ota;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.allevan.android.goevent.goframework.manager.GOTextManager;
import com.allevan.android.goevent.goframework.manager.GOUpdateManager;
import com.allevan.android.goevent.goframework.manager.map.GOMapManager;
import com.allevan.android.goevent.goframework.manager.map.GOMapManagerReset;
import com.allevan.android.goevent.goframework.sqlite.GOSQLiteProvider;
import com.allevan.android.goevent.goframework.sqlite.GOSQLiteProviderReset;
import com.allevan.android.goevent.goframework.util.GOFileUtils;
import com.allevan.android.goevent.goframework.util.GOWebServiceUtils;
import com.allevan.android.goevent.goframework.util.LocalServer;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GOUpdateServiceTest {

    /**
     * Id of the extra text and map row that schedule() adds. setUp asserts the bundled data has
     * neither, so finding this id proves the downloaded schedule is the one in use.
     */
    private static final int TEXT_ID = 987654;

    @Rule
    public final LocalServer server = new LocalServer();

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * OTA_TYPE extras of the broadcasts received, in arrival order, so the tests can compare the
     * whole sequence.
     */
    private final List<Integer> otaTypes = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // Static singletons outlive each test under Robolectric, so they are dropped here before
        // the first read at the end of setUp.
        GOSQLiteProviderReset.reset();
        GOMapManagerReset.reset();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // -1 stands for a broadcast that came without the extra, so it can never match an
                // expected type.
                otaTypes.add(intent.getIntExtra("com.allevan.android.goevent.gcframework.extra.OTA_TYPE", -1));
            }
        }, new IntentFilter("com.allevan.android.goevent.gcframework.action.OTA"));
        // the bundled data, version 3, read before the update
        assertEquals("", GOTextManager.from(app).getString(TEXT_ID));
        assertNull(GOMapManager.from(app).getMaps().get(TEXT_ID));
    }

    @Test
    public void aNewerVersionInstallsTheScheduleAndTheImages() throws Exception {
        // The version file says 5 against the bundled 3, and the trailing newline must still read
        // as 5, as the assertion on the current version shows.
        server.put(GOWebServiceUtils.OTA_PATH_FILE_VERSION, "5\n".getBytes());
        // One database per language, 0 and 1, each tagged with its own text. The zip must hold
        // both for the schedule to be accepted.
        server.put(GOWebServiceUtils.OTA_PATH_FILE_SCHEDULE_ZIP, LocalServer.zip(
                "schedule_0.sqlite", schedule(0, "v5 en"), "schedule_1.sqlite", schedule(1, "v5 de")));
        // no data-v4.zip: that version is skipped
        server.put(String.format(Locale.US, GOWebServiceUtils.OTA_PATH_FILE_DATA_ZIP_FORMAT, 5), LocalServer.zip(
                "Design/logo.png", "1x".getBytes(), "Design/logo@2x.png", "2x".getBytes()));

        runTheUpdateStartedWithTheApp();

        assertEquals("v5 en", GOTextManager.from(app).getString(TEXT_ID));
        assertNotNull(GOMapManager.from(app).getMaps().get(TEXT_ID));
        assertEquals(5, GOUpdateManager.from(app).getCurrentDatabaseVersion());
        // Database files are named by language and version: the version-5 file exists and the
        // bundled version-3 file is gone.
        assertTrue(app.getDatabasePath("goevent_1_5.db").exists());
        assertFalse(app.getDatabasePath("goevent_0_3.db").exists());
        // Both density variants are served, and the @2x content is the one stored under the plain
        // name logo.png.
        assertArrayEquals("2x".getBytes(), Files.readAllBytes(new File(GOFileUtils.getDesignPath(app), "logo.png").toPath()));
        assertEquals(5, GOUpdateManager.from(app).getCurrentImagesVersion());
        // Type 0 arrives only when a schedule is installed. Type 1 is also sent when the schedule
        // is rejected, as the third test shows. The list comparison checks the order too.
        assertEquals(Arrays.asList(0, 1), otaTypes);
    }

    @Test
    public void noNewerVersionChangesNothing() throws Exception {
        // The served version equals the bundled 3, so the schedule on offer must be ignored and no
        // broadcast sent.
        server.put(GOWebServiceUtils.OTA_PATH_FILE_VERSION, "3".getBytes());
        server.put(GOWebServiceUtils.OTA_PATH_FILE_SCHEDULE_ZIP, LocalServer.zip("schedule_0.sqlite", schedule(0, "v3")));

        runTheUpdateStartedWithTheApp();

        assertEquals("", GOTextManager.from(app).getString(TEXT_ID));
        assertEquals(3, GOUpdateManager.from(app).getCurrentDatabaseVersion());
        assertEquals(3, GOUpdateManager.from(app).getCurrentImagesVersion());
        assertEquals(new ArrayList<Integer>(), otaTypes);
    }

    @Test
    public void aScheduleWithoutEveryLanguageIsNotInstalled() throws Exception {
        server.put(GOWebServiceUtils.OTA_PATH_FILE_VERSION, "4".getBytes());
        // Version 4 is offered but only the language-0 file is in the zip, so the whole schedule
        // is refused and not even language 0 is kept.
        server.put(GOWebServiceUtils.OTA_PATH_FILE_SCHEDULE_ZIP, LocalServer.zip("schedule_0.sqlite", schedule(0, "v4 en")));

        runTheUpdateStartedWithTheApp();

        assertEquals("", GOTextManager.from(app).getString(TEXT_ID));
        assertEquals(3, GOUpdateManager.from(app).getCurrentDatabaseVersion());
        assertFalse(app.getDatabasePath("goevent_0_4.db").exists());
        assertEquals(Arrays.asList(1), otaTypes);
    }

    @Test
    public void anImagesArchiveThatBreaksOffRecordsNoVersion() throws Exception {
        server.put(GOWebServiceUtils.OTA_PATH_FILE_VERSION, "4".getBytes());
        // The images version may only be recorded after every entry is read. The first entry
        // unpacks whole, the second throws, and the version stays 3.
        server.put(String.format(Locale.US, GOWebServiceUtils.OTA_PATH_FILE_DATA_ZIP_FORMAT, 4), LocalServer.brokenInSecondEntry(
                LocalServer.zip("Design/logo.png", "1x".getBytes(), "Design/logo@2x.png", "2x".getBytes())));

        runTheUpdateStartedWithTheApp();

        assertEquals(3, GOUpdateManager.from(app).getCurrentImagesVersion());
    }

    /** Runs GOUpdateService as Android would after the application asked for it. */
    private void runTheUpdateStartedWithTheApp() {
        // Creating the application queued a start of GOUpdateService. That start is consumed here,
        // so this helper runs once per test.
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(GOUpdateService.class.getName(), intent.getComponent().getClassName());
        // onHandleIntent is called directly on the test thread, so the whole update has finished
        // before the assertions run.
        Robolectric.buildService(GOUpdateService.class, intent).create().get().onHandleIntent(intent);
        // LocalBroadcastManager delivers through the main looper, so otaTypes is only filled once
        // the looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The bundled database of that language with one more text and map. */
    private byte[] schedule(int language, String text) throws Exception {
        // SQLite needs a real file, so the bundled asset of that language is copied to a temp file
        // first.
        File file = File.createTempFile("schedule", ".sqlite");
        try (InputStream in = app.getAssets().open("schedule_" + language + ".sqlite")) {
            Files.copy(in, file.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        }
        SQLiteDatabase db = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        db.execSQL("INSERT INTO Texts (_id, value) VALUES (?, ?)", new Object[]{TEXT_ID, text});
        db.execSQL("INSERT INTO Maps (_id, name, sort_order) VALUES (?, ?, 0)", new Object[]{TEXT_ID, text});
        // The database is closed before its bytes are read, so that every insert is on disk.
        db.close();
        byte[] bytes = Files.readAllBytes(file.toPath());
        file.delete();
        return bytes;
    }
}
