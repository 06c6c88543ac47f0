/*
 * Tests how SpotifyService turns Spotify links and URIs into playable tracks against the stub
 * Spotify server. Only tracks with a preview are kept, in catalogue order, and each carries the
 * link it came from. It also checks the no-tracks error, and that the client token is stored in
 * the goevent preferences with a future expiry and fetched again once it has expired.
 */
package com.allevan.android.goevent.modules.base.audio.streamingservice.spotify;

import android.content.Context;
import android.content.SharedPreferences;

import com.allevan.android.goevent.goframework.audio.GOAudioTrackItem;
import com.allevan.android.goevent.goframework.manager.GOTextManager;
import com.allevan.android.goevent.goframework.util.GOUtils;
import com.allevan.android.goevent.modules.base.audio.AudioPlayerException;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class SpotifyServiceTest {

    @Rule
    public SpotifyServer spotify = new SpotifyServer();

    private SpotifyService service;
    private SharedPreferences preferences;

    @Before
    public void setUp() {
        // The service is only created, never started: the tests call getGCAudioTrackItems
        // directly.
        service = Robolectric.buildService(SpotifyService.class).create().get();
        preferences = service.getSharedPreferences("goevent", Context.MODE_PRIVATE);
    }

    @Test
    public void albumLinkBecomesItsTracksWithAPreview() throws Exception {
        // The si query parameter must not stop the album id from being read, while the extra URL
        // keeps the link unchanged.
        String link = "https://open.spotify.com/album/a1?si=abc";
        ArrayList<GOAudioTrackItem> tracks = service.getGCAudioTrackItems(link);

        // Two, not three: t3 has no preview.
        assertEquals(2, tracks.size());
        assertEquals("One", tracks.get(0).getTitle());
        assertEquals("Band", tracks.get(0).getArtist());
        assertEquals(SpotifyServer.PREVIEW + "t1.mp3", tracks.get(0).getStreamURL());
        assertEquals(link, tracks.get(0).getExtraURL());
        assertEquals("Two", tracks.get(1).getTitle());
        assertTrue(preferences.getLong(GOUtils.getSpotifyClientTokenExpiration(), 0) > System.currentTimeMillis());
    }

    @Test
    public void artistAndUserPlaylistUrisPickTheirHandlers() throws Exception {
        assertEquals("Two", service.getGCAudioTrackItems("spotify:artist:r1").get(0).getTitle());

        // The older user:bob:playlist form; p1 lists t2 before t1, and the result keeps that
        // order.
        ArrayList<GOAudioTrackItem> playlist = service.getGCAudioTrackItems("spotify:user:bob:playlist:p1");
        assertEquals(2, playlist.size());
        assertEquals("Two", playlist.get(0).getTitle());
        assertEquals("One", playlist.get(1).getTitle());
    }

    @Test
    public void linkWithNoPlayableTrackRaisesNoTracks() throws Exception {
        try {
            service.getGCAudioTrackItems("https://open.spotify.com/playlist/p0");
            fail();
        } catch (AudioPlayerException e) {
            assertEquals("No tracks available", e.getMessage());
            // The title and text are string ids 112 and 101108 of the service's text manager, the
            // same pair the player shows.
            assertEquals(GOTextManager.from(service).getString(112), e.getTitle());
            assertEquals(GOTextManager.from(service).getString(101108), e.getText());
        }
    }

    @Test
    public void expiredClientTokenIsFetchedAgain() throws Exception {
        // A stale token whose expiry passed a second ago.
        preferences.edit()
                .putString(GOUtils.getSpotifyClientAccessToken(), "old")
                .putLong(GOUtils.getSpotifyClientTokenExpiration(), System.currentTimeMillis() - 1000)
                .commit();

        assertEquals("One", service.getGCAudioTrackItems("spotify:track:t1").get(0).getTitle());

        assertNotEquals("old", preferences.getString(GOUtils.getSpotifyClientAccessToken(), null));
        // the stored expiry is the answer's lifetime less five minutes
        long expiresIn = preferences.getLong(GOUtils.getSpotifyClientTokenExpiration(), 0) - System.currentTimeMillis();
        // The upper bound of 3 300 000 ms is 3 600 000 ms, one hour, less 300 000 ms; the lower
        // bound leaves room for the time spent between storing and reading.
        assertTrue(expiresIn > 3_200_000L && expiresIn <= 3_300_000L);
    }
}
