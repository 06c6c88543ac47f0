package com.allevan.android.goevent.modules.base.audio.streamingservice.spotify;

import org.junit.rules.ExternalResource;

import java.io.File;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import stubs.spotify.SpotifyWebApi;

/**
 * Test rule: the Spotify Web API replacement on the goevent.server base URL, serving a small
 * catalogue: album a1 (tracks One and Two with previews, Three without), artist r1, playlist p1,
 * and playlist p0 whose only track has no preview.
 */
public class SpotifyServer extends ExternalResource {

    static {
        if (System.getProperty("goevent.server") == null) {
            System.setProperty("goevent.server", "http://127.0.0.1:8765/");
        }
    }

    public static final String PREVIEW = System.getProperty("goevent.server") + "preview/";

    private static final String CATALOGUE = "{"
            + "\"tracks\": ["
            + "{\"id\": \"t1\", \"name\": \"One\", \"artists\": [\"Band\"], \"preview_url\": \"" + PREVIEW + "t1.mp3\"},"
            + "{\"id\": \"t2\", \"name\": \"Two\", \"artists\": [\"Band\"], \"preview_url\": \"" + PREVIEW + "t2.mp3\"},"
            + "{\"id\": \"t3\", \"name\": \"Three\", \"artists\": [\"Band\"]}],"
            + "\"albums\": [{\"id\": \"a1\", \"name\": \"Album\", \"artists\": [\"Band\"], \"tracks\": [\"t1\", \"t2\", \"t3\"]}],"
            + "\"artists\": [{\"id\": \"r1\", \"name\": \"Band\", \"top_tracks\": [\"t2\"]}],"
            + "\"playlists\": [{\"id\": \"p1\", \"name\": \"List\", \"tracks\": [\"t2\", \"t1\"]},"
            + "{\"id\": \"p0\", \"name\": \"Silent\", \"tracks\": [\"t3\"]}]}";

    private File catalogue;
    private SpotifyWebApi server;

    @Override
    protected void before() throws Exception {
        catalogue = File.createTempFile("spotify", ".json");
        Files.write(catalogue.toPath(), CATALOGUE.getBytes(StandardCharsets.UTF_8));
        server = new SpotifyWebApi(catalogue);
        server.start(new URL(System.getProperty("goevent.server")).getPort());
    }

    @Override
    protected void after() {
        server.stop();
        catalogue.delete();
    }
}
