/*
 * Tests map syncing against a LocalServer that serves zip archives at the web service's map paths.
 * sync makes GOMapManager update, picks the MapSyncingService intent out of the recorded started
 * services, and runs onHandleIntent on the test thread. The archives are therefore downloaded and
 * unpacked before the assertions run. setUp resets both the provider and the map manager, since
 * each keeps state from earlier tests.
 */
package com.allevan.android.goevent.goframework.map;

import android.app.Application;
import android.content.Intent;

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
import java.util.Collections;
import java.util.Locale;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MapSyncingServiceTest {

    /**
     * As a JUnit rule, the server is set up and torn down around each test.
     */
    @Rule
    public final LocalServer server = new LocalServer();

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        GOSQLiteProviderReset.reset();
        GOMapManagerReset.reset();
    }

    /**
     * Takes raw SQL VALUES tuples; "(7, 'Site', 1, '0200', 0)" is map 7 with an overlay whose
     * suffix is 0200, sorted first.
     */
    private void maps(String rows) {
        GOSQLiteProvider.getInstance(app).getDatabase().execSQL("INSERT INTO Maps (_id, name, has_overlay, overlay_suffix, sort_order) VALUES " + rows);
    }

    @Test
    public void aMapArchiveIsInstalledAndItsTilesServed() throws Exception {
        // a map with an overlay whose tiles are not installed yet
        maps("(7, 'Site', 1, '0200', 0)");
        // Entries sit under map_<id>_<suffix>, matching the row's id and overlay_suffix; a folder
        // entry has null content.
        server.put(String.format(Locale.US, GOWebServiceUtils.MAP_PATH_FILE_DATA_ZIP_FORMAT, 7), LocalServer.zip(
                "map_7_0200/thumbnail.png", "thumbnail".getBytes(),
                "map_7_0200/tiles/", null,
                "map_7_0200/tiles/15/1/2.png", "tile".getBytes()));

        // The arguments 15, 1, 2 read tiles/15/1/2.png from map 7's installed folder.
        assertArrayEquals("tile".getBytes(), readAll(sync().getTileStream(7, 15, 1, 2)));
    }

    @Test
    public void aMapArchiveThatBreaksOffAfterItsFolderLeavesTheOtherMapsInstalled() throws Exception {
        maps("(7, 'Site', 1, '0200', 0), (8, 'Harbour', 1, '0200', 1)");
        // Map 7's tile must still be served after map 8's download breaks off.
        server.put(String.format(Locale.US, GOWebServiceUtils.MAP_PATH_FILE_DATA_ZIP_FORMAT, 7), LocalServer.zip(
                "map_7_0200/tiles/15/1/2.png", "tile".getBytes()));
        // map 8's archive breaks off right after its folder entry
        server.put(String.format(Locale.US, GOWebServiceUtils.MAP_PATH_FILE_DATA_ZIP_FORMAT, 8), LocalServer.brokenInSecondEntry(
                LocalServer.zip("map_8_0200/", null, "map_8_0200/tiles/15/1/2.png", "tile".getBytes())));

        assertArrayEquals("tile".getBytes(), readAll(sync().getTileStream(7, 15, 1, 2)));
    }

    @Test
    public void installedMapsAreMatchedByTheirWholeIdAndAnEmptyTilesFolderHasNoZoom() throws Exception {
        // Map 3 is laid out as installed with one tile at its row's version, and map 13 has only
        // an empty tiles folder.
        maps("(3, 'Site', 1, '0200', 0), (13, 'Harbour', 1, '0100', 1)");
        File folder = new File(GOFileUtils.getMapPath(app));
        assertTrue(new File(folder, "map_3_0200/tiles/15/1").mkdirs() && new File(folder, "map_3_0200/tiles/15/1/2.png").createNewFile());
        assertTrue(new File(folder, "map_13_0100/tiles").mkdirs());

        GOMapManager manager = GOMapManager.from(app);

        // both maps are up to date: map 3's version is not read from map 13's folder
        assertEquals(Collections.emptyList(), manager.getMapsIdsToUpdate());
    }

    /**
     * update(true) only queues the service, which Robolectric records instead of running. The loop
     * skips other recorded services until it reaches MapSyncingService's, then runs the sync
     * synchronously and returns the manager so tests can read tiles.
     */
    private GOMapManager sync() throws Exception {
        GOMapManager manager = GOMapManager.from(app);
        manager.update(true);
        Intent intent;
        do {
            intent = shadowOf(app).getNextStartedService();
        } while (!MapSyncingService.class.getName().equals(intent.getComponent().getClassName()));
        // create() comes first so the service is set up as the system would do before
        // onHandleIntent.
        Robolectric.buildService(MapSyncingService.class, intent).create().get().onHandleIntent(intent);
        return manager;
    }

    /** Reads the stream to its end and closes it. */
    private static byte[] readAll(InputStream in) throws Exception {
        // Copies in 256-byte chunks until read reports no more data; the stream passed in is
        // closed here.
        try (InputStream stream = in) {
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            byte[] buffer = new byte[256];
            for (int n; (n = stream.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        }
    }
}
