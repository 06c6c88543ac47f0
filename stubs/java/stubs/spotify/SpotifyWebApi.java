/*
 * Replacement for the Spotify Web API (a server that cannot be reached from here): a small HTTP
 * server that answers what GOSpotify and SpotifyService ask, from a catalogue file it is given.
 * It serves, under its base URL (the goevent.server setting):
 *   POST /api/token (Basic client credentials, grant_type=client_credentials): a client token;
 *   GET /v1/albums/{id}, /v1/tracks/{id}, /v1/artists/{id}/top-tracks?country=XX,
 *   /v1/playlists/{id}, each with "Authorization: Bearer <token>" of a token it issued and that
 *   has not expired.
 * The catalogue is JSON:
 *   {"tracks":    [{"id", "name", "artists": ["name", ...], "preview_url" (optional)}],
 *    "albums":    [{"id", "name", "artists": [...], "tracks": ["track id", ...]}],
 *    "artists":   [{"id", "name", "top_tracks": ["track id", ...]}],
 *    "playlists": [{"id", "name", "tracks": ["track id", ...]}]}
 * Run alone: java stubs.spotify.SpotifyWebApi <catalogue.json> <port>
 * Its server and catalogue plumbing are shared with the other replacements in stubs.CatalogueApi.
 */
package stubs.spotify;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stubs.CatalogueApi;

public class SpotifyWebApi extends CatalogueApi {

    /** Lifetime of an issued token, in seconds. */
    public static final int TOKEN_LIFETIME = 3600;

    private static final Pattern apiPath = Pattern.compile("/v1/(albums|tracks|artists|playlists)/([A-Za-z0-9]+)(/top-tracks)?");

    /** Issued tokens and the time (ms) each expires at. */
    private final Map<String, Long> tokens = new ConcurrentHashMap<>();

    public SpotifyWebApi(File catalogueFile) throws IOException {
        super(catalogueFile);
    }

    @Override
    protected void serve() {
        answerOn("/api/token", this::answerToken);
        answerOn("/v1/", this::answerCatalogue);
    }

    private void answerToken(HttpExchange exchange) throws IOException {
        final String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        final String body = read(exchange.getRequestBody());
        // Any Basic header passes here, whatever client id and secret it holds, unlike Spotify,
        // which checks the credentials and answers invalid_client for unknown ones.
        if (!"POST".equals(exchange.getRequestMethod()) || authorization == null || !authorization.startsWith("Basic ")) {
            send(exchange, 400, error("invalid_client"));
        } else if (!body.contains("grant_type=client_credentials")) {
            send(exchange, 400, error("unsupported_grant_type"));
        } else {
            final String token = UUID.randomUUID().toString();
            tokens.put(token, System.currentTimeMillis() + TOKEN_LIFETIME * 1000L);
            final JsonObject answer = new JsonObject();
            answer.addProperty("access_token", token);
            answer.addProperty("token_type", "Bearer");
            answer.addProperty("expires_in", TOKEN_LIFETIME);
            send(exchange, 200, answer);
        }
    }

    private void answerCatalogue(HttpExchange exchange) throws IOException {
        final String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        final Long expiresAt = authorization != null && authorization.startsWith("Bearer ")
                ? tokens.get(authorization.substring("Bearer ".length())) : null;
        if (expiresAt == null || expiresAt < System.currentTimeMillis()) {
            send(exchange, 401, apiError(401, expiresAt == null ? "Invalid access token" : "The access token expired"));
            return;
        }
        final Matcher path = apiPath.matcher(exchange.getRequestURI().getPath());
        if (!"GET".equals(exchange.getRequestMethod()) || !path.matches()
                || path.group(1).equals("artists") != (path.group(3) != null)) {
            send(exchange, 404, apiError(404, "Service not found"));
            return;
        }
        final String kind = path.group(1);
        final JsonObject entry = find(kind, path.group(2));
        if (entry == null) {
            send(exchange, 404, apiError(404, "Non existing id"));
            return;
        }
        switch (kind) {
            case "tracks":
                send(exchange, 200, track(entry));
                break;
            case "albums":
                send(exchange, 200, collection(entry, "album", null));
                break;
            case "playlists":
                send(exchange, 200, collection(entry, "playlist", "track"));
                break;
            default:
                if (query(exchange, "country") == null) {
                    send(exchange, 400, apiError(400, "Missing country parameter"));
                } else {
                    final JsonObject answer = new JsonObject();
                    answer.add("tracks", tracks(entry.getAsJsonArray("top_tracks")));
                    send(exchange, 200, answer);
                }
        }
    }

    /** An album or a playlist: its tracks are under "tracks" / "items", each wrapped under wrapKey when given. */
    private JsonObject collection(JsonObject entry, String type, String wrapKey) {
        final JsonObject answer = new JsonObject();
        answer.addProperty("id", entry.get("id").getAsString());
        answer.addProperty("name", entry.get("name").getAsString());
        answer.addProperty("type", type);
        answer.addProperty("uri", "spotify:" + type + ":" + entry.get("id").getAsString());
        if (entry.has("artists")) {
            answer.add("artists", artists(entry.getAsJsonArray("artists")));
        }
        JsonArray items = tracks(entry.getAsJsonArray("tracks"));
        if (wrapKey != null) {
            final JsonArray wrapped = new JsonArray();
            for (JsonElement item : items) {
                final JsonObject holder = new JsonObject();
                holder.add(wrapKey, item);
                wrapped.add(holder);
            }
            items = wrapped;
        }
        // The page holds every track at once, with only items and total, unlike Spotify, whose
        // paging objects also carry href, limit, offset, next and previous and split long lists
        // across several requests.
        final JsonObject page = new JsonObject();
        page.add("items", items);
        page.addProperty("total", items.size());
        answer.add("tracks", page);
        return answer;
    }

    @Override
    protected JsonObject track(JsonObject entry) {
        // Only id, name, type, uri, preview_url and artists are given, unlike Spotify, whose track
        // objects also carry album, duration_ms, external_urls and more.
        final JsonObject track = new JsonObject();
        track.addProperty("id", entry.get("id").getAsString());
        track.addProperty("name", entry.get("name").getAsString());
        track.addProperty("type", "track");
        track.addProperty("uri", "spotify:track:" + entry.get("id").getAsString());
        track.add("preview_url", entry.has("preview_url") ? entry.get("preview_url") : JsonNull.INSTANCE);
        track.add("artists", artists(entry.getAsJsonArray("artists")));
        return track;
    }

    private static JsonArray artists(JsonArray names) {
        final JsonArray artists = new JsonArray();
        for (JsonElement name : names) {
            // Each artist has only a name here, unlike Spotify, where an artist object also
            // carries id, uri and href.
            final JsonObject artist = new JsonObject();
            artist.addProperty("name", name.getAsString());
            artists.add(artist);
        }
        return artists;
    }

    private static JsonObject error(String code) {
        final JsonObject answer = new JsonObject();
        answer.addProperty("error", code);
        return answer;
    }

    private static JsonObject apiError(int status, String message) {
        final JsonObject detail = new JsonObject();
        detail.addProperty("status", status);
        detail.addProperty("message", message);
        final JsonObject answer = new JsonObject();
        answer.add("error", detail);
        return answer;
    }

    public static void main(String[] args) throws IOException {
        new SpotifyWebApi(new File(args[0])).start(Integer.parseInt(args[1]));
        System.out.println("Spotify Web API replacement on http://127.0.0.1:" + args[1] + "/");
    }
}
