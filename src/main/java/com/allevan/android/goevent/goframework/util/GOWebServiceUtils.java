/*
 * Builds, once when the class loads, the absolute URLs and URL format patterns the app uses for
 * file downloads, push registration, content APIs, account and music services, images and alerts.
 * Each group starts from a host that Build.isServerProductionMode() picks between production and
 * preprod addresses, passed through host() so the goevent.server property can replace it, and
 * extended by path segments into public constants. Constants holding %d or %s are patterns to be
 * filled String.format-style; those without are complete URLs. Static final fields are initialised
 * in textual order, so every base must be declared above the constants that concatenate it.
 */
package com.allevan.android.goevent.goframework.util;

/**
 * URLs to the API used in the app.
 *
 */
public class GOWebServiceUtils {

    /**
     * The system property goevent.server, read once: a base URL on this machine such as
     * "http://127.0.0.1:8765/" that replaces every host below. Without it the given hosts stand.
     */
    private static final String SERVER = System.getProperty("goevent.server");

    private static String host(final String givenHost) {
        return SERVER != null ? SERVER : givenHost;
    }

    private static final String GOEVENT_S3_HOST = host(Build.isServerProductionMode() ? "https://files.event-platform.example/" : "https://preprod-files.event-platform.example/");
    private static final String GOEVENT_S3_BASE = GOEVENT_S3_HOST + "sampleevent_00000000/";

    public static final String OTA_HOST = GOEVENT_S3_BASE + "latest/";
    public static final String OTA_PATH_FILE_VERSION = OTA_HOST + "version";
    public static final String OTA_PATH_FILE_SCHEDULE_ZIP = OTA_HOST + "schedule.zip";
    /**
     * A regular expression, not a URL: the escaped backslash leaves \d+ in the pattern, so it
     * matches names such as "schedule_12.sqlite", which is exactly what the format on the next
     * line yields for 12.
     */
    public static final String OTA_FILE_SCHEDULE_SQLITE = "schedule_\\d+.sqlite";
    public static final String OTA_FILE_SCHEDULE_SQLIT_FORMAT = "schedule_%d.sqlite";
    /**
     * The %d takes an integer, e.g. 3 gives the file "data-v3.zip" under OTA_HOST.
     */
    public static final String OTA_PATH_FILE_DATA_ZIP_FORMAT = OTA_HOST + "data-v%d.zip";
    public static final String TEASER_HOST = GOEVENT_S3_BASE;
    public static final String MAP_HOST = GOEVENT_S3_BASE + "maps/";
    public static final String MAP_PATH_FILE_DATA_ZIP_FORMAT = MAP_HOST + "map-%d.zip";

    public static final String PUSH_BASE_ROOT = host(Build.isServerProductionMode() ? "https://api2.event-platform.example/" : "https://preprod-api2.event-platform.example/");
    public static final String PUSH_API_BASE_PATH = PUSH_BASE_ROOT + "alerts/android/";
    public static final String PUSH_API_REGISTER_PATH = PUSH_API_BASE_PATH + "register.php";
    public static final String PUSH_API_UNREGISTER_PATH = PUSH_API_BASE_PATH + "unregister.php";

    private static final String API1_HOST = host(Build.isServerProductionMode() ? "https://api1.event-platform.example/" : "https://preprod-api1.event-platform.example/");
    // Pictures
    private static final String PHOTOS_BASE = API1_HOST + "photos/sampleevent_00000000/";
    /**
     * Here the %d slot comes before the %s slot, so arguments go language number first and then
     * the string; the album pictures pattern below reverses that, with the album %s first.
     */
    public static final String PICTURE_PATH_GET_ALBUMS = PHOTOS_BASE + "list/lang-%d/%s/";
    public static final String PICTURE_PATH_GET_ALBUM_PICTURES = PHOTOS_BASE + "album-%s/pictures/list/lang-%d/%s/";
    public static final String PICTURE_PATH_POST_ALBUM_PICTURE = PHOTOS_BASE + "album-%s/pictures/add/%s/";
    public static final int PICTURE_TITLE_MAX_LENGTH = 200;
    public static final int PICTURE_AUTHOR_MAX_LENGTH = 50;

    // Videos
    private static final String VIDEOS_BASE = API1_HOST + "videos/sampleevent_00000000/";
    public static final String VIDEOS_PATH_GET_VIDEOS = VIDEOS_BASE + "list/lang-%d/%s/";

    // Newsletter
    private static final String NEWSLETTERS_BASE = API1_HOST + "newsletters/sampleevent_00000000/";
    public static final String NEWSLETTER_PATH_ADD_EMAIL = NEWSLETTERS_BASE + "add/%s/";

    // RSS
    public static final String NEWS_BASE = API1_HOST + "news/sampleevent_00000000/rss/lang-%d/%s/";

    // Forms
    private static final String FORMS_BASE = API1_HOST + "forms/sampleevent_00000000/";
    public static final String FORM_PATH_GET = FORMS_BASE + "form-0/lang-%d/%s/";

    // Twitter
    private static final String TWITTER_BASE = API1_HOST + "twitter/sampleevent_00000000/list/";
    public static final String TWITTER_USER_TIMELINE = TWITTER_BASE +  "userId-%s/limit-30/%s/";
    public static final String TWITTER_SEARCH = TWITTER_BASE +  "search-%s/limit-30/%s/";

    // GoAccount
    private static final String API3_HOST = host(Build.isServerProductionMode() ? "https://api3.event-platform.example/" : "https://preprod-api3.event-platform.example/");
    /**
     * Unlike the other bases this one has no trailing slash, so each path built from it starts
     * with "/".
     */
    private static final String ACCOUNT_BASE = API3_HOST + "account/sampleevent_00000000";
    public static final String GC_ACCOUNT_LOGIN_BASE = ACCOUNT_BASE + "/user/";
    public static final String GC_ACCOUNT_FAVORITES_LIST = ACCOUNT_BASE + "/user-%s/favorites/list/";
    public static final String GC_ACCOUNT_FAVORITES_UPDATE = ACCOUNT_BASE + "/user-%s/favorites/update/";
    public static final String GC_ACCOUNT_FRIENDS_FAVORITES = ACCOUNT_BASE + "/user-%s/favorites/friends/";

    // Music Recommendation
    public static final String MR_BASE_URL = API3_HOST + "musicrecommender/sampleevent_00000000";
    /**
     * MR_BASE_URL has no trailing slash either; for user 42 this yields
     * ".../musicrecommender/sampleevent_00000000/user-42/likes/".
     */
    public static final String MR_FB_LIKES = MR_BASE_URL + "/user-%d/likes/";
    public static final String MR_USER_RECOMMENDATIONS = MR_BASE_URL + "/user-%d/recommendations/";
    public static final String MR_RECOMMENDATIONS = MR_BASE_URL + "/recommendations/";

    // Friend Finder
    public static final String FF_BASE_URL = API3_HOST + "friendfinder/sampleevent_00000000/user/%s/";
    /**
     * FF_BASE_URL already carries the user %s slot, so this constant and the next each take
     * exactly one argument, the user.
     */
    public static final String FF_FRIENDS_LIST = FF_BASE_URL + "friends/";
    public static final String FF_UPDATE_LOCATION = FF_BASE_URL + "location/";

    // Spotify
    private static final String SPOTIFY_BASE = API3_HOST + "spotify/";
    public static final String SPOTIFY_TOKEN_SWAP_FORMAT = SPOTIFY_BASE + "swap/%s";
    public static final String SPOTIFY_TOKEN_REFRESH_FORMAT = SPOTIFY_BASE + "refresh/%s";
    // Spotify Web API: the client token, then the catalogue (albums, tracks, artists, playlists)
    public static final String SPOTIFY_CLIENT_TOKEN = host("https://accounts.spotify.com/") + "api/token";
    /**
     * host() wraps only the host part, so under an override the "v1/" path is still appended to
     * the server URL.
     */
    public static final String SPOTIFY_API_BASE = host("https://api.spotify.com/") + "v1/";
    // Deezer API: a radio's tracks, an artist's radio, a playlist's tracks
    public static final String DEEZER_API_BASE = host("https://api.deezer.com/");

    public static final String S3_IMAGES_BASE = host(Build.isServerProductionMode() ? "https://images.event-platform.example/" : "https://preprod-images.event-platform.example/");
    public static final String S3_IMAGES = S3_IMAGES_BASE + "sampleevent_00000000/00000000/";
    public static final String S3_IMAGE_SCHEDULE = S3_IMAGES + "mobile/%s.jpg";

    /**
     * In preprod mode this resolves to the same address as the preprod API1_HOST; only production
     * uses a separate CDN host.
     */
    private static final String CDN_API1_HOST = host(Build.isServerProductionMode() ? "https://cdn-api1.event-platform.example/" : "https://preprod-api1.event-platform.example/"); // used for cdn
    private static final String ALERTS_BASE = CDN_API1_HOST + "alerts/sampleevent_00000000/";
    public static final String ALERT_PATH_GET_LIST = ALERTS_BASE + "list/lang-%d/%s/";
    /**
     * Three slots in order: alert id (%s), language number (%d), then the trailing %s segment.
     */
    public static final String ALERT_PATH_GET_ITEM = ALERTS_BASE + "alert-%s/lang-%d/%s/";
}
