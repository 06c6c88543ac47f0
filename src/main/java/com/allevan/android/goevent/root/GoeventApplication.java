/*
 * Holds one instance of each manager class for the whole process, stored by class in a map and
 * built on first use by a factory that gets the application context. At start it asks the update
 * manager to update and creates the alert manager. After new data arrives, flushManagers flushes
 * every stored manager that is a GOManager and then rebuilds the date formatters.
 */
package com.allevan.android.goevent.root;

import android.app.Application;
import android.content.Context;

import com.allevan.android.goevent.gcframework.util.GCDateUtils;
import com.allevan.android.goevent.goframework.manager.GOAlertManager;
import com.allevan.android.goevent.goframework.manager.GOAudioManager;
import com.allevan.android.goevent.goframework.manager.GOManager;
import com.allevan.android.goevent.goframework.manager.GOUpdateManager;

import java.util.HashMap;

/**
 * The application keeps the managers it created, one of each class, built on the application
 * context, so that it can have them reload their data after an update.
 */
public class GoeventApplication extends Application {

    /**
     * Builds a manager on the application context.
     */
    public interface ManagerFactory<T> {
        T create(Context context);
    }

    /**
     * Keyed by the class passed to getManager. Every read and write holds this map's lock, so
     * concurrent callers build a class's manager only once. A factory that returns null leaves the
     * class unset, so the next call builds it again.
     */
    private final HashMap<Class<?>, Object> managers = new HashMap<>();

    @Override
    public void onCreate() {
        super.onCreate();
        // Every start looks for new data on the update server.
        GOUpdateManager.from(this).update();
        // The reminders follow the favourites from the start.
        GOAlertManager.from(this);
    }

    /**
     * @return the manager of this class kept by the application, created by the factory on the
     * first call
     */
    public static <T> T getManager(final Context context, final Class<T> type, final ManagerFactory<T> factory) {
        // Any context can be passed in, because the cast relies only on the application context
        // being this class.
        final GoeventApplication application = (GoeventApplication) context.getApplicationContext();
        synchronized (application.managers) {
            Object manager = application.managers.get(type);
            if (manager == null) {
                // The factory runs inside the lock and gets the application rather than the
                // caller's context, so a stored manager holds no activity.
                manager = factory.create(application);
                application.managers.put(type, manager);
            }
            return type.cast(manager);
        }
    }

    /**
     * @return the application's service of that name ("audio": the GOAudioManager), or null
     */
    public Object getGoeventService(final String name) {
        if ("audio".equals(name)) {
            return GOAudioManager.from(this);
        }
        return null;
    }

    /**
     * Makes every manager read its data again; the date formats are built again from the texts.
     */
    public void flushManagers() {
        synchronized (managers) {
            for (Object manager : managers.values()) {
                if (manager instanceof GOManager) {
                    ((GOManager) manager).flush(this);
                }
            }
        }
        // This runs outside the lock because the formatters are not in the map.
        GCDateUtils.flushFormatters();
    }
}
