/*
 * Starts update runs of GOUpdateService and reports the data versions the service stored. The
 * updating flag, guarded by synchronized methods, allows one run to be started at a time. update()
 * sets the flag and starts the service, and finish() or error() clears it. Until then, further
 * update() calls return without doing anything.
 */
package com.allevan.android.goevent.goframework.manager;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.allevan.android.goevent.goframework.ota.GOUpdateService;
import com.allevan.android.goevent.root.GoeventApplication;

/**
 * The versions of the installed data, as the update service records them (-1 when unset).
 */
public class GOUpdateManager {

    private final Context context;

    public static GOUpdateManager from(final Context context) {
        return GoeventApplication.getManager(context, GOUpdateManager.class, GOUpdateManager::new);
    }

    private GOUpdateManager(final Context context) {
        this.context = context;
    }

    public int getCurrentDatabaseVersion() {
        // Read through the service's static helpers, so these values are whatever the service last
        // stored.
        return GOUpdateService.getCurrentDatabaseVersion(this.context);
    }

    public int getCurrentImagesVersion() {
        return GOUpdateService.getCurrentImagesVersion(this.context);
    }

    /**
     * True from the start of an update run until it finishes or stops.
     */
    private boolean updating;

    /**
     * Starts an update run (GOUpdateService) unless one is going on. The bundled images count as
     * version 3, so a first run only fetches newer image archives.
     */
    public synchronized void update() {
        if (!this.updating) {
            this.updating = true;
            // Only when no images version was ever stored; a version that is already stored is
            // left as it is.
            if (getCurrentImagesVersion() == GOUpdateService.SCHEDULE_VERSION_NOT_SET) {
                GOUpdateService.initialiseImagesVersionToBundleVersion(this.context);
            }
            // startService returns at once; the run goes on in the service while updating stays
            // true.
            this.context.startService(new Intent(this.context, GOUpdateService.class));
        }
    }

    /**
     * The update run stopped: the server could not be read.
     */
    public synchronized void error() {
        Log.w(GOUpdateManager.class.getSimpleName(), "The update run stopped");
        // Clearing the flag lets the next update() start a new run.
        this.updating = false;
    }

    /**
     * The update run ended.
     */
    public synchronized void finish() {
        this.updating = false;
    }
}
