/*
 * Reads a playlist answer, where each element of "tracks" / "items" wraps its track under "track".
 * getTracks unwraps it, and an entry whose "track" is missing or JSON null is skipped.
 */
package com.allevan.android.goevent.modules.base.audio.streamingservice.spotify;

import com.allevan.android.goevent.goframework.audio.GOAudioTrackItem;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * A playlist ("/v1/playlists/{id}"): each entry of "tracks" / "items" holds its "track".
 */
public class SpotifyPlaylistHandler extends SpotifyHandler {

    public SpotifyPlaylistHandler(boolean premium) {
        super(premium);
    }

    @Override
    public ArrayList<GOAudioTrackItem> parseAndGet(String url, String response) throws JSONException {
        return getTracks(url, new JSONObject(response).getJSONObject("tracks").getJSONArray("items"), "track");
    }
}
