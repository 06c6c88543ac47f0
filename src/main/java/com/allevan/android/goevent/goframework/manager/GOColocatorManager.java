/*
 * Runs a GOBluetoothScan into the "colocator" preferences. Callers run startStopIfNeeded to start
 * or stop it so that it follows device support and the user's setting.
 */
package com.allevan.android.goevent.goframework.manager;

import android.content.Context;

import com.allevan.android.goevent.goframework.util.GOUtils;
import com.allevan.android.goevent.root.GoeventApplication;

/**
 * The colocator: a Bluetooth LE scan of the devices around, noted in the "colocator"
 * preferences, that runs unless the user switched it off in the settings.
 */
public class GOColocatorManager {

    private static final String COLOCATOR_PREFS = "colocator";

    private final Context context;
    private final GOBluetoothScan scan;

    private GOColocatorManager(Context context) {
        this.context = context;
        this.scan = new GOBluetoothScan(context, COLOCATOR_PREFS);
    }

    public static GOColocatorManager from(Context context) {
        return GoeventApplication.getManager(context, GOColocatorManager.class, GOColocatorManager::new);
    }

    /**
     * @return whether the device can run the colocator.
     */
    public boolean isAvailable() {
        return GOBluetoothScan.isAvailable(context);
    }

    /**
     * Starts the scan, or stops it when the user switched the colocator off.
     */
    public void startStopIfNeeded(Context caller) {
        boolean disabled = context.getSharedPreferences(GOUtils.SHARED_PREFS, Context.MODE_PRIVATE)
                .getBoolean(GOUtils.getColocatorDisable(), false);
        if (isAvailable() && !disabled) {
            // start and stop are both no-ops when the scan is already in that state, so repeated
            // calls leave it unchanged.
            scan.start();
        } else {
            scan.stop();
        }
    }
}
