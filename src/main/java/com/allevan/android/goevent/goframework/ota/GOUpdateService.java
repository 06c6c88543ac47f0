package com.allevan.android.goevent.goframework.ota;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;

import com.allevan.android.goevent.goframework.manager.GOUpdateManager;
import com.allevan.android.goevent.goframework.manager.map.GOMapManager;
import com.allevan.android.goevent.goframework.util.GOWebServiceUtils;
import com.allevan.android.goevent.root.GoeventApplication;

/**
 * Service running the OTA update tasks.
 */
public class GOUpdateService extends IntentService {

    /**
     * Version assigned when the schedule version is not set but required.
     */
    public static int SCHEDULE_VERSION_NOT_SET = -1;

    /**
     * The name of the Log tag.
     */
    private static final String logTag = GOUpdateService.class.getSimpleName();

    /**
     * Constructor.
     */
    public GOUpdateService() {
        super(logTag);
    }

    /**
     * {@inheritDoc}.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService already runs this on a worker thread; the lower priority keeps the update
        // tasks from competing with the UI thread.
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);

        // Tasks run in the order getTasks returns them: schedule first, then images.
        for (GOAbstractUpdaterTask task : getTasks()) {
            switch (task.run()) {
                // -2 stops the remaining tasks and skips both finish() and the map update below.
                case -2:
                    GOUpdateManager.from(this).error();
                    return;

                // On 1, the managers are flushed and listeners get the task's OTA type. Any other
                // value besides -2 moves on to the next task.
                case 1:
                    // Reload the data.
                    GoeventApplication application = (GoeventApplication) this.getApplicationContext();
                    application.flushManagers();

                    // Trigger an ota complete action so that managers can reload their data.
                    Intent localIntent = new Intent("com.allevan.android.goevent.gcframework.action.OTA");
                    localIntent.putExtra("com.allevan.android.goevent.gcframework.extra.OTA_TYPE", task.getOTAType());
                    LocalBroadcastManager.getInstance(GOUpdateService.this).sendBroadcast(localIntent);

                    GOMapManager mapManager = GOMapManager.from(getApplicationContext());
                    if (mapManager != null) {
                        // This is called with true after each task that returned 1, and once more
                        // without it after all tasks.
                        mapManager.update(true);
                    }
                    break;

            }
        }

        GOUpdateManager.from(this).finish();

        GOMapManager mapManager = GOMapManager.from(getApplicationContext());
        if (mapManager != null) {
            mapManager.update();
        }
    }

    /**
     * Get all the tasks that need to perform.
     *
     * @return The tasks.
     */
    protected GOAbstractUpdaterTask[] getTasks() {
        // Each key here must match the one used by the static helpers below. The images task
        // stores the server version under its key in the "goevent" preferences.
        return new GOAbstractUpdaterTask[]{
                new GOScheduleUpdaterTask(this,
                    GOWebServiceUtils.OTA_PATH_FILE_VERSION,
                    GOWebServiceUtils.OTA_PATH_FILE_SCHEDULE_ZIP,
                    "current_database_version_hamburgcruisedays2017_3db468cb"),
                new GOImagesUpdaterTask(this,
                    GOWebServiceUtils.OTA_PATH_FILE_VERSION,
                    GOWebServiceUtils.OTA_PATH_FILE_DATA_ZIP_FORMAT,
                    "current_image_version_hamburgcruisedays2017_3db468cb")
        };
    }

    /**
     * Get the current database version.
     *
     * @param context The Android context.
     *
     * @return The current database version.
     */
    public static int getCurrentDatabaseVersion(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(
            "goevent",
            Context.MODE_PRIVATE);
        // Returns -1 when nothing has been stored yet.
        return preferences.getInt("current_database_version_hamburgcruisedays2017_3db468cb", SCHEDULE_VERSION_NOT_SET);
    }

    /**
     * Reset the current database version.
     *
     * @param context The Android context.
     */
    public static void resetCurrentDatabaseVersion(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(
            "goevent",
            Context.MODE_PRIVATE);
        preferences
            .edit()
            .putInt("current_database_version_hamburgcruisedays2017_3db468cb", SCHEDULE_VERSION_NOT_SET)
            .commit();
    }

    /**
     * Set the current database version to the bundled version.
     *
     * @param context The Android context.
     */
    public static void initialiseDatabaseVersionToBundleVersion(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(
                "goevent",
                Context.MODE_PRIVATE);
        preferences
                .edit()
                .putInt("current_database_version_hamburgcruisedays2017_3db468cb", 3)
                .commit();
    }

    /**
     * Set the current images version to the bundled version.
     *
     * @param context The Android context.
     */
    public static void initialiseImagesVersionToBundleVersion(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(
                "goevent",
                Context.MODE_PRIVATE);
        // With 3 stored, the images fetch asks for version 4 onwards.
        preferences
                .edit()
                .putInt("current_image_version_hamburgcruisedays2017_3db468cb", 3)
                .commit();
    }

    /**
     * Get the current images version.
     *
     * @param context The Android context.
     *
     * @return The current images version.
     */
    public static int getCurrentImagesVersion(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(
            "goevent",
            Context.MODE_PRIVATE);
        // Returns -1 when unset; the default reuses the schedule constant.
        return preferences.getInt("current_image_version_hamburgcruisedays2017_3db468cb", SCHEDULE_VERSION_NOT_SET);
    }
}
