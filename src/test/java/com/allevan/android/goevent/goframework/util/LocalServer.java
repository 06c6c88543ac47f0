/*
 * Stands in for the update server during a test: before() starts an HttpServer on the port of the
 * goevent.server base URL and serves regular files from a temp folder, answering 404 for anything
 * else. after() stops the server and removes the folder. put() stores a body under the path that
 * follows the base URL. zip() and brokenInSecondEntry() build whole and cut-off archives to serve.
 */
package com.allevan.android.goevent.goframework.util;

import com.sun.net.httpserver.HttpServer;

import org.junit.rules.ExternalResource;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Test rule: the update server as static files in a temp folder, served on 127.0.0.1 at the
 * base URL of the goevent.server property that GOWebServiceUtils reads (set by the build).
 */
public class LocalServer extends ExternalResource {

    static {
        // A property set by the build wins; the default is only used when none was given.
        if (System.getProperty("goevent.server") == null) {
            System.setProperty("goevent.server", "http://127.0.0.1:8765/");
        }
    }

    private final String base = System.getProperty("goevent.server");
    private Path root;
    private HttpServer server;

    @Override
    protected void before() throws IOException {
        root = Files.createTempDirectory("goevent-server");
        // The base URL must carry an explicit port: without one, getPort returns -1 and creating
        // the address throws.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", new URL(base).getPort()), 0);
        server.createContext("/", exchange -> {
            // The leading slash is dropped, so a request for base + "a/b.zip" reads root/a/b.zip,
            // the file put() wrote.
            Path file = root.resolve(exchange.getRequestURI().getPath().substring(1));
            byte[] body = Files.isRegularFile(file) ? Files.readAllBytes(file) : null;
            // A length of -1 tells HttpServer that the 404 has no body.
            exchange.sendResponseHeaders(body != null ? 200 : 404, body != null ? body.length : -1);
            if (body != null) {
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        server.start();
    }

    @Override
    protected void after() {
        server.stop(0);
        try (Stream<Path> files = Files.walk(root)) {
            // Reverse order visits children before their folders, so each folder is empty by the
            // time it is deleted.
            files.sorted(Comparator.reverseOrder()).forEach(file -> file.toFile().delete());
        } catch (IOException e) {
            // a leftover temp folder does no harm
        }
    }

    /** Serves content at url, a URL built by GOWebServiceUtils. */
    public void put(String url, byte[] content) throws IOException {
        // url must start with base; what follows it becomes the relative file path.
        Path file = root.resolve(url.substring(base.length()));
        Files.createDirectories(file.getParent());
        Files.write(file, content);
    }

    /** A zip of the given entries: a name, then its content (null for a folder). */
    public static byte[] zip(Object... entries) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ZipOutputStream zip = new ZipOutputStream(bytes);
        // Entries come in name and content pairs, so an odd count throws on the missing content.
        for (int i = 0; i < entries.length; i += 2) {
            zip.putNextEntry(new ZipEntry((String) entries[i]));
            if (entries[i + 1] != null) {
                zip.write((byte[]) entries[i + 1]);
            }
        }
        // Closing writes the central directory; without it the bytes would not be a readable zip.
        zip.close();
        return bytes.toByteArray();
    }

    /**
     * The zip cut off inside the name of its second entry, as a dropped connection leaves it: the
     * first entry reads whole, the second throws (a cut right at an entry would end the zip).
     */
    public static byte[] brokenInSecondEntry(byte[] zip) throws IOException {
        // ISO-8859-1 maps each byte to one char, so the index found is the byte offset. Searching
        // from 4 skips the first local header, which starts at 0.
        int second = new String(zip, "ISO-8859-1").indexOf("PK\003\004", 4);
        // A local header has 30 fixed bytes before the name, so +35 keeps the first 5 bytes of the
        // second entry's name.
        return java.util.Arrays.copyOf(zip, second + 35);
    }
}
