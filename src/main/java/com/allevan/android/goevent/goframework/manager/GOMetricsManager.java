/*
 * Records analytics only as log lines under the "GOMetrics" tag, and only while the metrics switch
 * in the shared preferences is on. The switch is read from the preferences on every call, so
 * setActive takes effect at once. setIdentity stores an identity that later user-property lines
 * include. setUserPropertiesFromBigArray splits long lists into numbered properties before logging
 * them. The crash handler wraps a thread's existing handler so that a crash is logged as an event
 * and then handled as before.
 */
package com.allevan.android.goevent.goframework.manager;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.allevan.android.goevent.goframework.util.GOUtils;
import com.allevan.android.goevent.root.GoeventApplication;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;
import java.util.Locale;

/**
 * The app's analytics. It sends to no host: it logs the views, events and user properties while
 * the user keeps metrics on, a setting it keeps in the preferences.
 */
public class GOMetricsManager {

    private static final String LOG_TAG = "GOMetrics";
    /** The view name of a screen that sends no view. */
    public static final String NO_ANALYTICS = "NO_ANALYTICS";

    private final Context context;
    /**
     * Null until setIdentity is called, so earlier user-property lines print "null" as the user.
     */
    private String identity;

    private GOMetricsManager(Context context) {
        this.context = context;
    }

    public static GOMetricsManager from(Context context) {
        return GoeventApplication.getManager(context, GOMetricsManager.class, GOMetricsManager::new);
    }

    private SharedPreferences getPrefs() {
        return context.getSharedPreferences(GOUtils.SHARED_PREFS, Context.MODE_PRIVATE);
    }

    public boolean isMetricsEnabled() {
        // Metrics are on until the user turns them off, since the default is true.
        return getPrefs().getBoolean(GOUtils.getMetricsKey(), true);
    }

    public void setActive(boolean active) {
        getPrefs().edit().putBoolean(GOUtils.getMetricsKey(), active).apply();
    }

    public void sendView(String path) {
        // A null path and the NO_ANALYTICS marker are both skipped, even when metrics are on.
        if (isMetricsEnabled() && path != null && !NO_ANALYTICS.equals(path)) {
            Log.i(LOG_TAG, "view " + path);
        }
    }

    public void sendEvent(String category, String action, String label, Long value) {
        if (isMetricsEnabled()) {
            // A null value is formatted as the text "null", as the crash handler's events are.
            Log.i(LOG_TAG, String.format(Locale.US, "event %s/%s/%s/%s", category, action, label, value));
        }
    }

    public void setIdentity(String identity) {
        this.identity = identity;
        if (isMetricsEnabled()) {
            Log.i(LOG_TAG, "identity " + identity);
        }
    }

    public void setUserProperties(Bundle properties) {
        if (isMetricsEnabled()) {
            // The bundle must not be null; each key is logged on its own line.
            for (String key : properties.keySet()) {
                Log.i(LOG_TAG, "user " + identity + " " + key + "=" + properties.get(key));
            }
        }
    }

    /**
     * Spreads a long list over numbered properties (keyFormat with 1, 2, ...), each holding at
     * most itemsPerProperty comma-separated values, and stores the number of values under
     * countKey.
     */
    public void setUserPropertiesFromBigArray(List<String> values, int itemsPerProperty, String keyFormat, String countKey) {
        Bundle properties = new Bundle();
        // itemsPerProperty must be positive for start to advance. For example, five values with 2
        // per property and keyFormat "fav_%d" give fav_1 = "a,b", fav_2 = "c,d" and fav_3 = "e",
        // plus "5" under countKey. An empty list gives only the count "0".
        for (int start = 0, n = 1; start < values.size(); start += itemsPerProperty, n++) {
            List<String> part = values.subList(start, Math.min(values.size(), start + itemsPerProperty));
            properties.putString(String.format(Locale.US, keyFormat, n), TextUtils.join(",", part));
        }
        properties.putString(countKey, String.valueOf(values.size()));
        setUserProperties(properties);
    }

    /**
     * @return the value as a property holds it: an empty or missing value becomes "unknown".
     */
    public static String processUserMetricsValue(String value) {
        return TextUtils.isEmpty(value) ? "unknown" : value;
    }

    /**
     * @return the URL encoded so that it fits in one path segment of a view name.
     */
    public static String encodeUrlTheMetricsWay(String url) {
        try {
            // Encodes the form way, so "a/b c" becomes "a%2Fb+c"; the slash no longer splits the
            // view path.
            return URLEncoder.encode(url, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return url;
        }
    }

    /**
     * Logs a crash of the current thread as an event before the handler in place handles it.
     */
    public void setDefaultUncaughtExceptionHandlerToCurrentThread() {
        final Thread thread = Thread.currentThread();
        // When no handler was set on the thread, Java returns the thread's group here, so the
        // default handling still runs after the crash event.
        final Thread.UncaughtExceptionHandler previous = thread.getUncaughtExceptionHandler();
        // Wrapping only once keeps repeated calls from logging the same crash twice.
        if (previous instanceof CrashHandler) {
            return;
        }
        thread.setUncaughtExceptionHandler(new CrashHandler(previous));
    }

    private class CrashHandler implements Thread.UncaughtExceptionHandler {
        private final Thread.UncaughtExceptionHandler previous;

        CrashHandler(Thread.UncaughtExceptionHandler previous) {
            this.previous = previous;
        }

        @Override
        public void uncaughtException(Thread t, Throwable e) {
            // The message may be null, so it is turned into text before logging.
            sendEvent("crash", e.getClass().getName(), String.valueOf(e.getMessage()), null);
            if (previous != null) {
                previous.uncaughtException(t, e);
            }
        }
    }
}
