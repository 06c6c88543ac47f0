/*
 * Reads an album answer, where the tracks sit directly in the "items" array of "tracks". getTracks
 * therefore gets a null trackKey and takes each item as the track itself.
 */
package com.allevan.android.goevent.modules.base.audio.streamingservice.spotify;

import com.allevan.android.goevent.goframework.audio.GOAudioTrackItem;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * An album ("/v1/albums/{id}"): its tracks are under "tracks" / "items".
 */
public class SpotifyAlbumHandler extends SpotifyHandler {

    public SpotifyAlbumHandler(boolean premium) {
        super(premium);
    }

    @Override
    public ArrayList<GOAudioTrackItem> parseAndGet(String url, String response) throws JSONException {
        return getTracks(url, new JSONObject(response).getJSONObject("tracks").getJSONArray("items"), null);
    }
}
