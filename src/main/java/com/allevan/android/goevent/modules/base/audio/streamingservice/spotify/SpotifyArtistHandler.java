/*
 * Reads an artist's top-tracks answer, whose "tracks" value is itself the array of track objects.
 * getTracks therefore takes each element as a track, with no inner key to unwrap.
 */
package com.allevan.android.goevent.modules.base.audio.streamingservice.spotify;

import com.allevan.android.goevent.goframework.audio.GOAudioTrackItem;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * An artist's top tracks ("/v1/artists/{id}/top-tracks"): the tracks are under "tracks".
 */
public class SpotifyArtistHandler extends SpotifyHandler {

    public SpotifyArtistHandler(boolean premium) {
        super(premium);
    }

    @Override
    public ArrayList<GOAudioTrackItem> parseAndGet(String url, String response) throws JSONException {
        return getTracks(url, new JSONObject(response).getJSONArray("tracks"), null);
    }
}
