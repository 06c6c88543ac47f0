/*
 * Fetches the tracks behind a Spotify URL and turns them into player track items. If neither the
 * user token nor the app's client token is valid, it first requests a client token and stores it
 * with its expiry time in the "goevent" shared preferences. It then calls the API URL derived from
 * the input URL with a bearer token. Each URL kind has its own handler that parses the response.
 * An empty result raises an AudioPlayerException, and HTTP failures raise a RuntimeException.
 */
package com.allevan.android.goevent.modules.base.audio.streamingservice.spotify;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.allevan.android.goevent.goframework.audio.GOAudioTrackItem;
import com.allevan.android.goevent.goframework.audio.spotify.GOSpotify;
import com.allevan.android.goevent.goframework.manager.GOTextManager;
import com.allevan.android.goevent.goframework.util.GOUtils;
import com.allevan.android.goevent.modules.base.audio.AbstractAudioPlaylistService;
import com.allevan.android.goevent.modules.base.audio.AudioPlayerException;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.util.ArrayList;

import org.json.JSONObject;

public class SpotifyService extends AbstractAudioPlaylistService {

    private static final String logTag = SpotifyService.class.getSimpleName();

    public SpotifyService() {
        super(logTag);
    }

    @Override
    public ArrayList<GOAudioTrackItem> getGCAudioTrackItems(String url) throws Exception {

        Context context = getApplicationContext();

        // A client token is fetched only when both checks fail, so a valid user token skips this
        // round trip entirely.
        if (!GOSpotify.isTokenValid(context) && !GOSpotify.isClientTokenValid(context)) {
            Request requestClientToken = GOSpotify.getRequestClientToken();
            Response responseClientToken = getHttpClient().newCall(requestClientToken).execute();

            if (responseClientToken.isSuccessful()) {
                JSONObject jsonObject = new JSONObject(responseClientToken.body().string());
                try {
                    String accessToken = jsonObject.getString("access_token");
                    // Example: an expires_in of 3600 seconds gives 3,600,000 ms minus 300,000 ms,
                    // so the stored expiry is 3,300,000 ms after receipt.
                    long tokenReceivedAt = System.currentTimeMillis();
                    // expire the token five minutes early
                    long tokenExpiresAt = tokenReceivedAt + (jsonObject.getLong("expires_in") * 1000) - 300000;
                    SharedPreferences settings = context.getSharedPreferences("goevent", MODE_PRIVATE);
                    SharedPreferences.Editor prefsEditor = settings.edit();
                    prefsEditor.putString(GOUtils.getSpotifyClientAccessToken(), accessToken);
                    prefsEditor.putLong(GOUtils.getSpotifyClientTokenExpiration(), tokenExpiresAt);
                    prefsEditor.commit();
                } catch (Exception e) {
                    clearClientToken(context);
                    Log.e("Token app", "Exception", e);
                }
            } else {
                // On an HTTP failure the stored token is reset and the body is closed before
                // throwing, so the connection is released.
                clearClientToken(context);
                responseClientToken.body().close();
                throw new RuntimeException("Http error " + responseClientToken.code() + " " + responseClientToken.message());
            }
        }

        String apiUrl = GOSpotify.computeUrl(url, context);

        Request.Builder builderRequest = new Request.Builder()
                .url(apiUrl);

        // The token is read after any refresh above, so a freshly stored client token can be used
        // here.
        builderRequest.addHeader("Authorization", String.format("Bearer %s", GOSpotify.getToken(this)));
        Request request = builderRequest.build();

        Response response = getHttpClient().newCall(request).execute();
        if (response.isSuccessful()) {

            String responseString = response.body().string();

            ArrayList<GOAudioTrackItem> tracks;

            // The handler is chosen by URL kind, and each receives the user's premium flag. A URL
            // matching none of the kinds yields an empty list, which then ends in the "No tracks
            // available" exception.
            if (GOSpotify.isAlbumUrl(url)) {
                tracks = new SpotifyAlbumHandler(GOSpotify.isUserPremium(this)).parseAndGet(url, responseString);
            } else if (GOSpotify.isTrackUrl(url)) {
                tracks = new SpotifyTrackHandler(GOSpotify.isUserPremium(this)).parseAndGet(url, responseString);
            } else if (GOSpotify.isArtistUrl(url)) {
                tracks = new SpotifyArtistHandler(GOSpotify.isUserPremium(this)).parseAndGet(url, responseString);
            } else if (GOSpotify.isPlaylistUrl(url)) {
                tracks = new SpotifyPlaylistHandler(GOSpotify.isUserPremium(this)).parseAndGet(url, responseString);
            } else
                tracks = new ArrayList<>();

            // Null and empty results are treated alike; the exception carries localized texts that
            // GOTextManager looks up by id.
            if (tracks == null || tracks.size() == 0) {
                throw new AudioPlayerException(
                        "No tracks available",
                        0,
                        GOTextManager.from(this).getString(112),
                        GOTextManager.from(this).getString(101108));
            } else {
                return tracks;
            }
        } else {
            // The unread body is closed before the error is thrown.
            response.body().close();
            throw new RuntimeException("Http error " + response.code() + " " + response.message());
        }
    }

    /**
     * Overwrites the stored client token and sets its expiration to zero, committing synchronously
     * so the next validity check sees the reset.
     */
    private void clearClientToken(Context context) {

        SharedPreferences settings = context.getSharedPreferences("goevent", MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = settings.edit();
        prefsEditor.putString(GOUtils.getSpotifyClientAccessToken(), "");
        prefsEditor.putLong(GOUtils.getSpotifyClientTokenExpiration(), 0);
        prefsEditor.commit();
    }
}
