/*
 * Reads Spotify links, builds the client-credentials token request, and answers questions about
 * the tokens held in shared preferences. One regular expression serves both the kind tests and
 * computeUrl, so any link they accept maps to one of four Web API paths. Token validity always
 * goes through isValid, which needs both a non-empty token and a stored expiry later than now.
 * getToken relies on isValid to choose between the user's token and the client token. logout
 * removes only the user's keys, so calls made afterwards fall back on the client token.
 */
package com.allevan.android.goevent.goframework.audio.spotify;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.allevan.android.goevent.goframework.util.GOUtils;
import com.allevan.android.goevent.goframework.util.GOWebServiceUtils;
import com.squareup.okhttp.Credentials;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.Request;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Spotify links and tokens: which catalogue item a link names and its Web API address, the client
 * token request, and the user's and the client's tokens kept in the "goevent" preferences.
 */
public class GOSpotify {

    // the app's client credentials at Spotify, filled in for a build
    private static final String CLIENT_ID = "YOUR_SPOTIFY_CLIENT_ID";
    private static final String CLIENT_SECRET = "YOUR_SPOTIFY_CLIENT_SECRET";

    /**
     * The URI form, e.g. "spotify:album:abc" or "spotify:user:x:playlist:y", and the web form, e.g.
     * "open.spotify.com/album/abc?si=1": group 1 is the kind, group 2 the id.
     */
    private static final Pattern linkPattern = Pattern.compile(
            "(?:spotify:|.*spotify\\.com/)(?:user[:/][^:/]+[:/])?(track|artist|album|playlist)[:/]([A-Za-z0-9]+).*");

    /**
     * All members are static; the private constructor keeps the class from being instantiated.
     */
    private GOSpotify() {}

    public static boolean isAlbumUrl(String url) {
        return isLinkOfKind(url, "album");
    }

    public static boolean isTrackUrl(String url) {
        return isLinkOfKind(url, "track");
    }

    public static boolean isArtistUrl(String url) {
        return isLinkOfKind(url, "artist");
    }

    public static boolean isPlaylistUrl(String url) {
        return isLinkOfKind(url, "playlist");
    }

    /**
     * Null is matched as the empty string, which fails the pattern, so all four kind tests answer
     * false for null. The whole string must match: for "open.spotify.com/album/abc?si=1" group 1
     * is "album", so only isAlbumUrl is true.
     */
    private static boolean isLinkOfKind(String url, String kind) {
        final Matcher matcher = linkPattern.matcher(url == null ? "" : url);
        return matcher.matches() && matcher.group(1).equals(kind);
    }

    /**
     * The Web API address of what the link names: an album or a track, an artist's top tracks in
     * the user's country, or a playlist. Any other link is returned as it is.
     */
    public static String computeUrl(String url, Context context) {
        // matches() needs the whole link to fit the pattern; anything else, such as a plain web
        // address, comes back unchanged for the caller to fetch.
        final Matcher matcher = linkPattern.matcher(url);
        if (!matcher.matches()) {
            return url;
        }
        // Group 2 stops at the first character that is not a letter or digit, so
        // "spotify:track:abc?x" gives the id "abc".
        final String id = matcher.group(2);
        switch (matcher.group(1)) {
            case "album":
                return GOWebServiceUtils.SPOTIFY_API_BASE + "albums/" + id;
            case "track":
                return GOWebServiceUtils.SPOTIFY_API_BASE + "tracks/" + id;
            case "artist":
                // The country is the region of the device locale; an empty one, as in a
                // language-only locale, falls back to "US". A French locale turns
                // "spotify:artist:abc" into SPOTIFY_API_BASE +
                // "artists/abc/top-tracks?country=FR".
                String country = context.getResources().getConfiguration().locale.getCountry();
                return GOWebServiceUtils.SPOTIFY_API_BASE + "artists/" + id + "/top-tracks?country="
                        + (TextUtils.isEmpty(country) ? Locale.US.getCountry() : country);
            // The pattern admits only four kinds, so only playlists reach this branch, including
            // the "user:x:playlist:y" form.
            default:
                return GOWebServiceUtils.SPOTIFY_API_BASE + "playlists/" + id;
        }
    }

    /**
     * The client-credentials token request; the answer holds "access_token" and "expires_in".
     */
    public static Request getRequestClientToken() {
        // Credentials.basic builds the HTTP Basic header from the two constants; the form body
        // carries only the grant type.
        return new Request.Builder()
                .url(GOWebServiceUtils.SPOTIFY_CLIENT_TOKEN)
                .header("Authorization", Credentials.basic(CLIENT_ID, CLIENT_SECRET))
                .post(new FormEncodingBuilder().add("grant_type", "client_credentials").build())
                .build();
    }

    /** Whether the signed-in user's token is there and not expired. */
    public static boolean isTokenValid(Context context) {
        return isValid(context, GOUtils.getSpotifyAccessToken(), GOUtils.getSpotifyTokenExpiration());
    }

    /** Whether the app's client token is there and not expired. */
    public static boolean isClientTokenValid(Context context) {
        return isValid(context, GOUtils.getSpotifyClientAccessToken(), GOUtils.getSpotifyClientTokenExpiration());
    }

    /**
     * The expiry is read as an absolute time in milliseconds and compared with
     * System.currentTimeMillis(). A missing expiry reads as 0 and a missing token as null, and
     * either one makes the token invalid.
     */
    private static boolean isValid(Context context, String tokenKey, String expirationKey) {
        final SharedPreferences preferences = getPreferences(context);
        return !TextUtils.isEmpty(preferences.getString(tokenKey, null))
                && System.currentTimeMillis() < preferences.getLong(expirationKey, 0);
    }

    /**
     * Only checks that a refresh token is stored, not whether the server still accepts it.
     */
    public static boolean canRefreshToken(Context context) {
        return !TextUtils.isEmpty(getPreferences(context).getString(GOUtils.getSpotifyRefreshToken(), null));
    }

    /**
     * False when the flag was never stored or after logout removed it.
     */
    public static boolean isUserPremium(Context context) {
        return getPreferences(context).getBoolean(GOUtils.getSpotifyIsPremium(), false);
    }

    /** The user's token while it is valid, else the client token. */
    public static String getToken(Context context) {
        // Returns null when the user's token is invalid and no client token is stored.
        return getPreferences(context).getString(
                isTokenValid(context) ? GOUtils.getSpotifyAccessToken() : GOUtils.getSpotifyClientAccessToken(), null);
    }

    /** Forgets the user's tokens; the client token stays. */
    public static void logout(Context context) {
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so isTokenValid is already false when this call returns.
        getPreferences(context).edit()
                .remove(GOUtils.getSpotifyAccessToken())
                .remove(GOUtils.getSpotifyTokenExpiration())
                .remove(GOUtils.getSpotifyRefreshToken())
                .remove(GOUtils.getSpotifyIsPremium())
                .apply();
    }

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(GOUtils.SHARED_PREFS, Context.MODE_PRIVATE);
    }
}
