/*
 * Binds the catalogue rule to the SpotifyWebApi stub with one fixed catalogue, so each Spotify
 * test gets a server for that catalogue around its run.
 */
package com.allevan.android.goevent.modules.base.audio.streamingservice.spotify;

import com.allevan.android.goevent.modules.base.audio.streamingservice.CatalogueApiServer;

import stubs.spotify.SpotifyWebApi;

/**
 * Test rule: the Spotify Web API replacement on the goevent.server base URL, serving a small
 * catalogue: album a1 (tracks One and Two with previews, Three without), artist r1, playlist p1,
 * and playlist p0 whose only track has no preview.
 */
public class SpotifyServer extends CatalogueApiServer {

    /**
     * Preview URLs are built from PREVIEW so they point at the same base, and t3 has no
     * preview_url, which is how p0 ends up with no playable track.
     */
    private static final String CATALOGUE = "{"
            + "\"tracks\": ["
            + "{\"id\": \"t1\", \"name\": \"One\", \"artists\": [\"Band\"], \"preview_url\": \"" + PREVIEW + "t1.mp3\"},"
            + "{\"id\": \"t2\", \"name\": \"Two\", \"artists\": [\"Band\"], \"preview_url\": \"" + PREVIEW + "t2.mp3\"},"
            + "{\"id\": \"t3\", \"name\": \"Three\", \"artists\": [\"Band\"]}],"
            + "\"albums\": [{\"id\": \"a1\", \"name\": \"Album\", \"artists\": [\"Band\"], \"tracks\": [\"t1\", \"t2\", \"t3\"]}],"
            + "\"artists\": [{\"id\": \"r1\", \"name\": \"Band\", \"top_tracks\": [\"t2\"]}],"
            + "\"playlists\": [{\"id\": \"p1\", \"name\": \"List\", \"tracks\": [\"t2\", \"t1\"]},"
            + "{\"id\": \"p0\", \"name\": \"Silent\", \"tracks\": [\"t3\"]}]}";

    public SpotifyServer() {
        // SpotifyWebApi::new fits Api, opening the stub on the catalogue file.
        super(SpotifyWebApi::new, CATALOGUE);
    }
}
