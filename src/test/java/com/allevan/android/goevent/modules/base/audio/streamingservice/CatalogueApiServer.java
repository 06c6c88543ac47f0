/*
 * Runs a stub catalogue API on the port of the goevent.server property for each test. before
 * writes the JSON to a fresh temp file, opens the stub on it and starts it; after stops it and
 * deletes the file. Subclasses fix the stub and the catalogue, as SpotifyServer does.
 */
package com.allevan.android.goevent.modules.base.audio.streamingservice;

import org.junit.rules.ExternalResource;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import stubs.CatalogueApi;

/**
 * Test rule: a catalogue API replacement of stubs/ on the goevent.server base URL, answering from
 * the catalogue it is given (written to a temp file).
 */
public class CatalogueApiServer extends ExternalResource {

    static {
        // This static initializer runs before the PREVIEW initializer below, so PREVIEW and the
        // port used in before share one base even when no property was set.
        if (System.getProperty("goevent.server") == null) {
            System.setProperty("goevent.server", "http://127.0.0.1:8765/");
        }
    }

    /** Where the catalogues' previews are said to be. */
    public static final String PREVIEW = System.getProperty("goevent.server") + "preview/";

    /** Opens a replacement on a catalogue file. */
    public interface Api {
        CatalogueApi open(File catalogue) throws IOException;
    }

    private final Api api;
    private final String json;
    private File catalogue;
    private CatalogueApi server;

    public CatalogueApiServer(Api api, String json) {
        this.api = api;
        this.json = json;
    }

    @Override
    protected void before() throws Exception {
        catalogue = File.createTempFile("catalogue", ".json");
        Files.write(catalogue.toPath(), json.getBytes(StandardCharsets.UTF_8));
        server = api.open(catalogue);
        server.start(new URL(System.getProperty("goevent.server")).getPort());
    }

    @Override
    protected void after() {
        server.stop();
        catalogue.delete();
    }
}
