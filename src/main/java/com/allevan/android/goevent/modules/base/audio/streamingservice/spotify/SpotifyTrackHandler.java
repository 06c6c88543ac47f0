/*
 * Reads a single-track answer, where the whole object is the track. The list therefore holds one
 * item, or none when addTrack drops the track for lacking a stream.
 */
package com.allevan.android.goevent.modules.base.audio.streamingservice.spotify;

import com.allevan.android.goevent.goframework.audio.GOAudioTrackItem;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * A single track ("/v1/tracks/{id}").
 */
public class SpotifyTrackHandler extends SpotifyHandler {

    public SpotifyTrackHandler(boolean premium) {
        super(premium);
    }

    @Override
    public ArrayList<GOAudioTrackItem> parseAndGet(String url, String response) throws JSONException {
        final ArrayList<GOAudioTrackItem> tracks = new ArrayList<>();
        addTrack(tracks, url, new JSONObject(response));
        return tracks;
    }
}
