/*
 * Runs FavoritesSyncService against a local HttpServer on the port of the goevent.server system
 * property, and checks what the service sends and reports. The handler records each request as
 * method, path and body joined by spaces. Every result code the service passes to its
 * ResultReceiver is appended to statuses. setUp starts the server before each test and tearDown
 * stops it, which frees the port for the next test. The answer field sets the HTTP status for
 * every later request, so a test can switch the server to failing partway through.
 */
package com.allevan.android.goevent.modules.base.favorites;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;

import com.allevan.android.goevent.goframework.facebook.GOFacebook;
import com.allevan.android.goevent.goframework.manager.GOAccountManager;
import com.allevan.android.goevent.goframework.manager.GOFavoriteManager;
import com.allevan.android.goevent.goframework.util.GOUtils;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class FavoritesSyncServiceTest {

    static {
        // Set in a static block so the property exists before setUp reads its port; a value
        // already given to the JVM is kept.
        if (System.getProperty("goevent.server") == null) {
            System.setProperty("goevent.server", "http://127.0.0.1:8765/");
        }
    }

    private Context context;
    private HttpServer server;
    /**
     * Status the handler sends back: 200 unless a test changes it, and a change applies to every
     * request after it.
     */
    private int answer = 200;
    /**
     * One entry per request, as "METHOD path body"; the body may itself contain spaces.
     */
    private final List<String> requests = new ArrayList<>();
    private final List<Integer> statuses = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // Binds only the loopback address, on the port taken from the configured server URL, so
        // the service's requests reach this handler.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", new URL(System.getProperty("goevent.server")).getPort()), 0);
        server.createContext("/", exchange -> {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = exchange.getRequestBody()) {
                byte[] buffer = new byte[1024];
                // Copies the whole body in 1024-byte chunks; the loop ends when read returns -1 at
                // the end of the stream.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    body.write(buffer, 0, n);
                }
            }
            requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath() + " " + body.toString("UTF-8"));
            // A length of -1 means the response has no body.
            exchange.sendResponseHeaders(answer, -1);
            exchange.close();
        });
        server.start();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private void sync() {
        // With a null Handler, onReceiveResult runs on the thread that sends the result instead of
        // being posted to a looper.
        Intent intent = new Intent(context, FavoritesSyncService.class).putExtra(FavoritesSyncService.STATUS_RECEIVER, new ResultReceiver(null) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                statuses.add(resultCode);
            }
        });
        // Calls onHandleIntent directly on the test thread, so the request and the status report
        // are done before sync returns and the assertions need no waiting.
        Robolectric.setupService(FavoritesSyncService.class).onHandleIntent(intent);
    }

    private void signIn(String userId) {
        // commit writes synchronously, so the service sees the id at once; it then appears in the
        // request path as user-42.
        context.getSharedPreferences(GOUtils.getFacebookPrefId(), Context.MODE_PRIVATE).edit().putString(GOFacebook.Property.ID, userId).commit();
    }

    @Test
    public void sendsTheUsersFavoritesAndSharingChoice() throws Exception {
        signIn("42");
        GOFavoriteManager.from(context).setFavorite(GOUtils.BaseType.ARTIST, 15, true);
        GOAccountManager.from(context).enableFavoriteSharing(true, false);
        sync();

        assertEquals(1, requests.size());
        // A limit of 3 keeps the JSON body whole even if it contains spaces.
        String[] request = requests.get(0).split(" ", 3);
        assertEquals("POST", request[0]);
        assertEquals("/account/sampleevent_00000000/user-42/favorites/update/", request[1]);
        JSONObject body = new JSONObject(request[2]);
        assertTrue(body.getBoolean("share"));
        // The artist with id 15 is sent as "2:15": the type number, a colon and the id.
        assertEquals("2:15", body.getJSONArray("favorites").getString(0));
        assertEquals(FavoritesSyncService.STATUS_FINISHED, (int) statuses.get(0));
    }

    @Test
    public void noUserOrAServerErrorReportsAnError() {
        // With no signed-in user nothing is sent, yet an error status is still reported.
        sync();
        assertTrue(requests.isEmpty());

        signIn("42");
        // Signed in, but every answer is now 500: exactly one request is made and the second
        // status is an error too.
        answer = 500;
        sync();
        assertEquals(1, requests.size());
        assertEquals(FavoritesSyncService.STATUS_ERROR, (int) statuses.get(0));
        assertEquals(FavoritesSyncService.STATUS_ERROR, (int) statuses.get(1));
    }
}
