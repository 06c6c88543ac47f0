/*
 * Starts the Bluetooth LE scan behind the beacon preferences once the device supports it and the
 * location permission is granted. If Bluetooth is off, the user is asked to turn it on, and the
 * activity's result path calls startMonitoring. The seen devices are recorded by GOBluetoothScan.
 */
package com.allevan.android.goevent.goframework.manager;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;

import com.allevan.android.goevent.goframework.util.GOUtils;
import com.allevan.android.goevent.root.GoeventApplication;

/**
 * Monitors the festival's Bluetooth beacons: the beacons seen are noted in the beacon
 * preferences.
 */
public class GOBeaconManager {

    /** The request that asks the user to switch Bluetooth on; its result starts monitoring. */
    public static final int REQUEST_ENABLE_BLUETOOTH = 8003;

    private final Context context;
    private final GOBluetoothScan scan;
    /**
     * The flag is never reset in this class, so the enable dialog is shown at most once for each
     * manager instance.
     */
    private boolean bluetoothRequested = false;

    private GOBeaconManager(Context context) {
        this.context = context;
        this.scan = new GOBluetoothScan(context, GOUtils.BEACON_PREFS);
    }

    public static GOBeaconManager from(Context context) {
        return GoeventApplication.getManager(context, GOBeaconManager.class, GOBeaconManager::new);
    }

    /**
     * Starts monitoring when the device can: it needs Bluetooth LE and the location permission
     * (asked for by the onboarding). With Bluetooth off, the user is asked once to switch it on
     * (request 8003, whose result the activity hands to startMonitoring).
     */
    public void checkPermissionToStartMonitoring(Activity activity) {
        // An unmet condition returns without any prompt. A scan that is already running is also
        // left alone, so repeated calls are harmless.
        if (scan.isRunning() || !GOBluetoothScan.isAvailable(context)
                || ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        if (GOBluetoothScan.isBluetoothEnabled()) {
            startMonitoring();
        } else if (!bluetoothRequested) {
            bluetoothRequested = true;
            // The result arrives in the activity's onActivityResult under this request code.
            activity.startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), REQUEST_ENABLE_BLUETOOTH);
        }
    }

    public void startMonitoring() {
        // scan.start() checks again that Bluetooth is on, so calling this after a refused request
        // does nothing.
        scan.start();
    }
}
