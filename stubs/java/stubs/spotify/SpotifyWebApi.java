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
 */
package stubs.spotify;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SpotifyWebApi {

    /** Lifetime of an issued token, in seconds. */
    public static final int TOKEN_LIFETIME = 3600;

    private static final Pattern apiPath = Pattern.compile("/v1/(albums|tracks|artists|playlists)/([A-Za-z0-9]+)(/top-tracks)?");

    private final JsonObject catalogue;
    /** Issued tokens and the time (ms) each expires at. */
    private final Map<String, Long> tokens = new ConcurrentHashMap<>();
    private HttpServer server;

    public SpotifyWebApi(File catalogueFile) throws IOException {
        catalogue = JsonParser.parseString(new String(Files.readAllBytes(catalogueFile.toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
    }

    public void start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/api/token", exchange -> {
            try {
                answerToken(exchange);
            } finally {
                exchange.close();
            }
        });
        server.createContext("/v1/", exchange -> {
            try {
                answerCatalogue(exchange);
            } finally {
                exchange.close();
            }
        });
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private void answerToken(HttpExchange exchange) throws IOException {
        final String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        final String body = read(exchange.getRequestBody());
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
        final JsonObject page = new JsonObject();
        page.add("items", items);
        page.addProperty("total", items.size());
        answer.add("tracks", page);
        return answer;
    }

    private JsonArray tracks(JsonArray ids) {
        final JsonArray tracks = new JsonArray();
        for (JsonElement id : ids) {
            final JsonObject entry = find("tracks", id.getAsString());
            if (entry != null) {
                tracks.add(track(entry));
            }
        }
        return tracks;
    }

    private JsonObject track(JsonObject entry) {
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
            final JsonObject artist = new JsonObject();
            artist.addProperty("name", name.getAsString());
            artists.add(artist);
        }
        return artists;
    }

    private JsonObject find(String kind, String id) {
        final JsonArray entries = catalogue.getAsJsonArray(kind);
        if (entries != null) {
            for (JsonElement entry : entries) {
                if (entry.getAsJsonObject().get("id").getAsString().equals(id)) {
                    return entry.getAsJsonObject();
                }
            }
        }
        return null;
    }

    private static String query(HttpExchange exchange, String name) throws IOException {
        final String query = exchange.getRequestURI().getRawQuery();
        if (query != null) {
            for (String pair : query.split("&")) {
                final String[] parts = pair.split("=", 2);
                if (parts[0].equals(name) && parts.length == 2 && !parts[1].isEmpty()) {
                    return URLDecoder.decode(parts[1], "UTF-8");
                }
            }
        }
        return null;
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

    private static String read(InputStream in) throws IOException {
        final byte[] buffer = new byte[4096];
        final StringBuilder text = new StringBuilder();
        for (int n; (n = in.read(buffer)) > 0; ) {
            text.append(new String(buffer, 0, n, StandardCharsets.UTF_8));
        }
        return text.toString();
    }

    private static void send(HttpExchange exchange, int code, JsonObject answer) throws IOException {
        final byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        new SpotifyWebApi(new File(args[0])).start(Integer.parseInt(args[1]));
        System.out.println("Spotify Web API replacement on http://127.0.0.1:" + args[1] + "/");
    }
}
