/*
 * Base of the Spotify answer parsers. Each subclass finds where its answer keeps the tracks and
 * passes them to getTracks or addTrack, which build GOAudioTrackItem entries of type
 * AudioTypeSpotify. The premium flag, fixed at construction, picks the stream key used for every
 * track.
 */
package com.allevan.android.goevent.modules.base.audio.streamingservice.spotify;

import com.allevan.android.goevent.goframework.audio.GOAudioConstants;
import com.allevan.android.goevent.goframework.audio.GOAudioTrackItem;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Turns a Spotify Web API answer into playable tracks. A premium user plays a whole track, named
 * by its "uri"; other users play its 30-second "preview_url", so a track without one is left out.
 */
abstract class SpotifyHandler {

    /**
     * true streams from "uri", false from "preview_url".
     */
    private final boolean premium;

    SpotifyHandler(boolean premium) {
        this.premium = premium;
    }

    /**
     * @param url the Spotify link the answer was fetched for
     * @param response the Web API answer
     */
    public abstract ArrayList<GOAudioTrackItem> parseAndGet(String url, String response) throws JSONException;

    /** Adds the tracks of a JSON array, each one found under trackKey, or the item itself when it is null. */
    protected ArrayList<GOAudioTrackItem> getTracks(String url, JSONArray items, String trackKey) throws JSONException {
        final ArrayList<GOAudioTrackItem> tracks = new ArrayList<>();
        for (int i = 0; i < items.length(); i++) {
            // optJSONObject gives null when the key is missing or is not an object, so such an
            // entry is skipped instead of failing the whole list.
            final JSONObject track = trackKey == null ? items.getJSONObject(i) : items.getJSONObject(i).optJSONObject(trackKey);
            if (track != null) {
                addTrack(tracks, url, track);
            }
        }
        return tracks;
    }

    protected void addTrack(ArrayList<GOAudioTrackItem> tracks, String url, JSONObject track) throws JSONException {
        final String streamKey = premium ? "uri" : "preview_url";
        // isNull is true both for a missing key and for JSON null, so a track with no stream for
        // this user is dropped.
        if (track.isNull(streamKey)) {
            return;
        }
        final JSONArray artists = track.optJSONArray("artists");
        // Only the first artist is kept, and the artist is null when "artists" is missing or
        // empty. A missing "name" or stream string still throws JSONException.
        final String artist = artists != null && artists.length() > 0 ? artists.getJSONObject(0).getString("name") : null;
        tracks.add(new GOAudioTrackItem(track.getString("name"), artist, track.getString(streamKey), url,
                GOAudioConstants.AudioType.AudioTypeSpotify));
    }
}
