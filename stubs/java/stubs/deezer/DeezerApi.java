/*
 * Replacement for the Deezer API (a server that cannot be reached from here): a small HTTP server
 * that answers what DeezerService asks, from a catalogue file it is given. It serves, under its
 * base URL (the goevent.server setting):
 *   GET /radio/{id}/tracks, /artist/{id}/radio, /playlist/{id}/tracks: {"data": [track, ...],
 *   "total": n}, each track {"id", "title", "preview" ("" when it has none), "artist": {"name"},
 *   "type": "track"}; an id the catalogue does not hold gets the API's error answer (HTTP 200)
 *   {"error": {"type": "DataException", "message": "no data", "code": 800}}.
 * The catalogue is JSON:
 *   {"tracks":    [{"id", "title", "artist": "name", "preview" (optional)}],
 *    "radios":    [{"id", "title", "tracks": [track id, ...]}],
 *    "artists":   [{"id", "name", "radio": [track id, ...]}],
 *    "playlists": [{"id", "title", "tracks": [track id, ...]}]}
 * Run alone: java stubs.deezer.DeezerApi <catalogue.json> <port>
 * Its server and catalogue plumbing are shared with the other replacements in stubs.CatalogueApi.
 */
package stubs.deezer;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stubs.CatalogueApi;

public class DeezerApi extends CatalogueApi {

    /** Group 1 is the kind, group 2 the id, group 3 what is asked of it. */
    private static final Pattern apiPath = Pattern.compile("/(radio|artist|playlist)/(\\d+)/(tracks|radio)");

    public DeezerApi(File catalogueFile) throws IOException {
        super(catalogueFile);
    }

    @Override
    protected void serve() {
        answerOn("/radio/", this::answerTracks);
        answerOn("/artist/", this::answerTracks);
        answerOn("/playlist/", this::answerTracks);
    }

    private void answerTracks(HttpExchange exchange) throws IOException {
        final Matcher path = apiPath.matcher(exchange.getRequestURI().getPath());
        // an artist is asked for its radio, a radio or a playlist for its tracks
        final JsonObject entry = "GET".equals(exchange.getRequestMethod()) && path.matches()
                && path.group(1).equals("artist") == path.group(3).equals("radio")
                ? find(path.group(1) + "s", path.group(2)) : null;
        if (entry == null) {
            final JsonObject error = new JsonObject();
            error.addProperty("type", "DataException");
            error.addProperty("message", "no data");
            error.addProperty("code", 800);
            final JsonObject answer = new JsonObject();
            answer.add("error", error);
            send(exchange, 200, answer);
            return;
        }
        // the catalogue keeps a radio's and a playlist's tracks under "tracks", an artist's under "radio"
        final JsonArray data = tracks(entry.getAsJsonArray(path.group(3)));
        final JsonObject answer = new JsonObject();
        answer.add("data", data);
        // total is just the count sent, with no next link; the real API pages long lists.
        answer.addProperty("total", data.size());
        send(exchange, 200, answer);
    }

    @Override
    protected JsonObject track(JsonObject entry) {
        final JsonObject artist = new JsonObject();
        artist.addProperty("name", entry.get("artist").getAsString());
        final JsonObject track = new JsonObject();
        // Only these fields; the real API's track also has link, duration, album and more.
        track.add("id", entry.get("id"));
        track.addProperty("title", entry.get("title").getAsString());
        track.addProperty("preview", entry.has("preview") ? entry.get("preview").getAsString() : "");
        track.add("artist", artist);
        track.addProperty("type", "track");
        return track;
    }

    public static void main(String[] args) throws IOException {
        new DeezerApi(new File(args[0])).start(Integer.parseInt(args[1]));
        System.out.println("Deezer API replacement on http://127.0.0.1:" + args[1] + "/");
    }
}
