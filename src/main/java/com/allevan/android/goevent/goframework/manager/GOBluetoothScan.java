/*
 * Wraps one BluetoothLeScanner session and doubles as its callback. Each advertising device seen
 * overwrites its address key in the given preferences file with the current time. A non-null
 * scanner marks the scan as running, and start and stop both rely on that.
 */
package com.allevan.android.goevent.goframework.manager;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.util.Log;

/**
 * A low-power Bluetooth LE scan that notes, in a preferences file, when each device around was
 * last seen (its address, in milliseconds since the epoch).
 */
class GOBluetoothScan extends ScanCallback {

    private final SharedPreferences seen;
    private BluetoothLeScanner scanner;

    GOBluetoothScan(Context context, String prefsName) {
        seen = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
    }

    static boolean isAvailable(Context context) {
        // Both the LE feature and an adapter are required. isBluetoothEnabled then tells whether
        // the radio is currently on.
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)
                && BluetoothAdapter.getDefaultAdapter() != null;
    }

    static boolean isBluetoothEnabled() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        return adapter != null && adapter.isEnabled();
    }

    boolean isRunning() {
        return scanner != null;
    }

    void start() {
        // This guard prevents a second startScan with the same callback while a scan is running.
        if (scanner != null || !isBluetoothEnabled()) {
            return;
        }
        // getBluetoothLeScanner can return null while Bluetooth is turning off, which is why it is
        // checked before use.
        BluetoothLeScanner leScanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
        if (leScanner == null) {
            return;
        }
        try {
            // A null filter list means every advertising device is reported. Low-power mode trades
            // how often results arrive for battery.
            leScanner.startScan(null, new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_POWER).build(), this);
            // The scanner is stored only after startScan succeeds, so a refused scan leaves the
            // object stopped and a later start tries again.
            scanner = leScanner;
        } catch (SecurityException e) {
            Log.w("GOBluetoothScan", "Bluetooth scan not permitted", e);
        }
    }

    void stop() {
        if (scanner != null) {
            try {
                scanner.stopScan(this);
            } catch (SecurityException | IllegalStateException e) {
                Log.w("GOBluetoothScan", "Bluetooth scan not stopped", e);
            }
            // The scanner is cleared even when stopScan threw, so the next start is not blocked.
            scanner = null;
        }
    }

    @Override
    public void onScanResult(int callbackType, ScanResult result) {
        // Each result rewrites that device's entry, so a device seen repeatedly keeps only its
        // latest time.
        seen.edit().putLong(result.getDevice().getAddress(), System.currentTimeMillis()).apply();
    }
}
