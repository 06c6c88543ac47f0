/*
 * Fetches the tracks of a Deezer link. DeezerUtils.computeUrl maps the link to an API address, the
 * base class's HTTP client runs the call, and each entry of the JSON "data" array becomes a
 * GOAudioTrackItem tagged with the link's audio type. A link with no address, an HTTP failure, an
 * API error or an answer without playable tracks all end in an exception, so a caller never gets
 * an empty list.
 */
package com.allevan.android.goevent.modules.base.audio.streamingservice.deezer;

import android.text.TextUtils;

import com.allevan.android.goevent.goframework.audio.GOAudioTrackItem;
import com.allevan.android.goevent.goframework.manager.GOTextManager;
import com.allevan.android.goevent.modules.base.audio.AbstractAudioPlaylistService;
import com.allevan.android.goevent.modules.base.audio.AudioPlayerException;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Turns a Deezer link (a radio, an artist's radio or a playlist) into its tracks from the Deezer
 * API; only a track's 30-second "preview" can be played, so a track without one is left out.
 */
public class DeezerService extends AbstractAudioPlaylistService {

    private static final String logTag = DeezerService.class.getSimpleName();

    public DeezerService() {
        super(logTag);
    }

    @Override
    public ArrayList<GOAudioTrackItem> getGCAudioTrackItems(String url) throws Exception {
        final ArrayList<GOAudioTrackItem> tracks = new ArrayList<>();
        final String apiUrl = DeezerUtils.computeUrl(url);
        if (apiUrl != null) {
            // execute() blocks until the answer arrives, on the caller's thread.
            final Response response = getHttpClient().newCall(new Request.Builder().url(apiUrl).build()).execute();
            if (!response.isSuccessful()) {
                // The body is closed before throwing so the unread response does not hold its
                // connection.
                response.body().close();
                throw new RuntimeException("Http error " + response.code() + " " + response.message());
            }
            final JSONObject answer = new JSONObject(response.body().string());
            // the API answers an unknown id with an "error" object instead of "data"
            if (answer.has("error")) {
                throw new RuntimeException("Deezer error " + answer.getJSONObject("error").optString("message"));
            }
            final JSONArray data = answer.getJSONArray("data");
            for (int i = 0; i < data.length(); i++) {
                final JSONObject track = data.getJSONObject(i);
                // optString gives "" for a missing key, so a track without a preview, or with an
                // empty one, is skipped instead of throwing.
                if (!TextUtils.isEmpty(track.optString("preview"))) {
                    tracks.add(new GOAudioTrackItem(track.getString("title"), track.getJSONObject("artist").getString("name"),
                            track.getString("preview"), url, DeezerUtils.getAudioType(url)));
                }
            }
        }
        // Reached both when the link matched no pattern, so no request was made, and when no track
        // had a preview; either way the exception carries code 0 and two localized texts.
        if (tracks.isEmpty()) {
            throw new AudioPlayerException(
                    "No tracks available",
                    0,
                    GOTextManager.from(this).getString(112),
                    GOTextManager.from(this).getString(101108));
        }
        return tracks;
    }
}
