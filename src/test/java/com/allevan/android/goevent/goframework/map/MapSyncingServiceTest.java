package com.allevan.android.goevent.goframework.map;

import android.app.Application;
import android.content.Intent;

import com.allevan.android.goevent.goframework.manager.map.GOMapManager;
import com.allevan.android.goevent.goframework.manager.map.GOMapManagerReset;
import com.allevan.android.goevent.goframework.sqlite.GOSQLiteProvider;
import com.allevan.android.goevent.goframework.sqlite.GOSQLiteProviderReset;
import com.allevan.android.goevent.goframework.util.GOWebServiceUtils;
import com.allevan.android.goevent.goframework.util.LocalServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.util.Locale;

import static org.junit.Assert.assertArrayEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MapSyncingServiceTest {

    @Rule
    public final LocalServer server = new LocalServer();

    @Test
    public void aMapArchiveIsInstalledAndItsTilesServed() throws Exception {
        GOSQLiteProviderReset.reset();
        GOMapManagerReset.reset();
        Application app = RuntimeEnvironment.getApplication();
        // a map with an overlay whose tiles are not installed yet
        GOSQLiteProvider.getInstance(app).getDatabase().execSQL(
                "INSERT INTO Maps (_id, name, has_overlay, overlay_suffix, sort_order) VALUES (7, 'Site', 1, '0200', 0)");
        server.put(String.format(Locale.US, GOWebServiceUtils.MAP_PATH_FILE_DATA_ZIP_FORMAT, 7), LocalServer.zip(
                "map_7_0200/thumbnail.png", "thumbnail".getBytes(),
                "map_7_0200/tiles/", null,
                "map_7_0200/tiles/15/1/2.png", "tile".getBytes()));

        GOMapManager manager = GOMapManager.from(app);
        manager.update(true);
        Intent intent;
        do {
            intent = shadowOf(app).getNextStartedService();
        } while (!MapSyncingService.class.getName().equals(intent.getComponent().getClassName()));
        Robolectric.buildService(MapSyncingService.class, intent).create().get().onHandleIntent(intent);

        try (InputStream tile = manager.getTileStream(7, 15, 1, 2)) {
            assertArrayEquals("tile".getBytes(), readAll(tile));
        }
    }

    private static byte[] readAll(InputStream in) throws Exception {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buffer = new byte[256];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
