/*
 * Shared part of the replacements for outside catalogue APIs that cannot be reached from here
 * (stubs.spotify.SpotifyWebApi, stubs.deezer.DeezerApi): the JSON catalogue file an API is given,
 * a small HTTP server on 127.0.0.1 that answers the paths the API names, and the JSON plumbing
 * they share. The goevent.server setting points every host at one base URL, so the APIs started
 * on one port in the same JVM share its server.
 */
package stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpContext;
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
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class CatalogueApi {

    /** Answers one request of a path the API serves. */
    protected interface Answer {
        void answer(HttpExchange exchange) throws IOException;
    }

    /** The APIs running on each port; they share one server. */
    private static final Map<Integer, List<CatalogueApi>> running = new HashMap<>();

    protected final JsonObject catalogue;
    private final List<HttpContext> contexts = new ArrayList<>();
    private HttpServer server;
    private int port;

    protected CatalogueApi(File catalogueFile) throws IOException {
        catalogue = JsonParser.parseString(new String(Files.readAllBytes(catalogueFile.toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
    }

    /** Names the paths the API answers, each with answerOn. */
    protected abstract void serve();

    /** A catalogue entry ("tracks") as the API shows it. */
    protected abstract JsonObject track(JsonObject entry);

    public void start(int port) throws IOException {
        synchronized (running) {
            final List<CatalogueApi> apis = running.computeIfAbsent(port, newPort -> new ArrayList<>());
            server = apis.isEmpty() ? HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0) : apis.get(0).server;
            this.port = port;
            serve();
            if (apis.isEmpty()) {
                server.start();
            }
            apis.add(this);
        }
    }

    public void stop() {
        synchronized (running) {
            final List<CatalogueApi> apis = running.get(port);
            apis.remove(this);
            for (HttpContext context : contexts) {
                server.removeContext(context);
            }
            contexts.clear();
            if (apis.isEmpty()) {
                server.stop(0);
            }
        }
    }

    protected void answerOn(String path, Answer answer) {
        contexts.add(server.createContext(path, exchange -> {
            try {
                answer.answer(exchange);
            } finally {
                exchange.close();
            }
        }));
    }

    /** The tracks of the catalogue with these ids, in their order, as the API shows them. */
    protected JsonArray tracks(JsonArray ids) {
        final JsonArray tracks = new JsonArray();
        for (JsonElement id : ids) {
            final JsonObject entry = find("tracks", id.getAsString());
            if (entry != null) {
                tracks.add(track(entry));
            }
        }
        return tracks;
    }

    protected JsonObject find(String kind, String id) {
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

    protected static String query(HttpExchange exchange, String name) throws IOException {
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

    protected static String read(InputStream in) throws IOException {
        final byte[] buffer = new byte[4096];
        final StringBuilder text = new StringBuilder();
        for (int n; (n = in.read(buffer)) > 0; ) {
            text.append(new String(buffer, 0, n, StandardCharsets.UTF_8));
        }
        return text.toString();
    }

    protected static void send(HttpExchange exchange, int code, JsonObject answer) throws IOException {
        final byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
