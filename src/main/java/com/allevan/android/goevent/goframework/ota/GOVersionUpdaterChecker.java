/*
 * Provides the skeleton of a versioned update step. run() reads the server version and compares it
 * with the stored local one, and only then calls the subclass's fetch() and apply(). serverVersion
 * is kept in a field, so apply() can name and record what it installs. A subclass's apply() stores
 * that version under getKey() itself.
 */
package com.allevan.android.goevent.goframework.ota;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * A task that reads the version on the server (one integer at the check URL), compares it with
 * the local version kept in the "goevent" preferences under the task's key, and fetches then
 * applies only when the server is newer.
 */
public abstract class GOVersionUpdaterChecker extends GOAbstractUpdaterTask {

    /**
     * Shared with subclasses for preferences, file paths and providers.
     */
    protected Context mContext;

    private final String checkUrl;
    private final String fetchUrl;
    private final String key;

    /**
     * Read by run() before fetch and apply, so both see the same value.
     */
    private int serverVersion = GOUpdateService.SCHEDULE_VERSION_NOT_SET;

    public GOVersionUpdaterChecker(Context context, String checkUrl, String fetchUrl, String key) {
        this.mContext = context;
        this.checkUrl = checkUrl;
        this.fetchUrl = fetchUrl;
        this.key = key;
    }

    @Override
    public int run() {
        // Without the server version nothing can be updated: the whole run stops.
        try {
            // Any failure here, whether a network error, an empty response or text that is not a
            // number, returns -2 and stops the whole run.
            serverVersion = readServerVersion();
        } catch (Exception e) {
            Log.e(getLogTag(), "The server version could not be read", e);
            return -2;
        }

        // E.g. server 13 with local 12 goes on to update, while server 12 or lower returns 0. With
        // no stored version, getLocalVersion() gives SCHEDULE_VERSION_NOT_SET.
        if (serverVersion <= getLocalVersion()) {
            return 0;
        }

        try {
            // fetch() reporting anything but 1 counts as a failure of this task only.
            if (fetch() != 1) {
                return -1;
            }
            // apply()'s code is returned as it is: 1 when installed, -1 when not.
            return apply();
        } catch (Exception e) {
            // Exceptions from fetch or apply fail only this task; the run goes on with the next
            // one.
            Log.e(getLogTag(), "The update failed", e);
            return -1;
        }
    }

    private int readServerVersion() throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(checkUrl).openConnection();
        connection.setUseCaches(false);
        BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
        try {
            // Only the first line is read, with surrounding whitespace trimmed. A response with no
            // line makes readLine() return null, which throws here.
            return Integer.parseInt(reader.readLine().trim());
        } finally {
            reader.close();
        }
    }

    protected int getLocalVersion() {
        // The same "goevent" preferences file that subclasses write through getKey().
        return mContext.getSharedPreferences("goevent", Context.MODE_PRIVATE)
                .getInt(key, GOUpdateService.SCHEDULE_VERSION_NOT_SET);
    }

    protected int getServerVersion() {
        return serverVersion;
    }

    protected String getFetchUrl() {
        return fetchUrl;
    }

    protected String getKey() {
        return key;
    }
}
