/*
 * Asks for runtime permissions and routes each answer, by request code, to the listener given with
 * that request. Listeners wait in a static map keyed by request code. So after request, the
 * activity must forward its permission results to any PermissionHelper instance. Each answer
 * reaches its listener once, and the entry is then removed.
 */
package com.allevan.android.goevent.goframework.util;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.SparseArray;

/**
 * Asks for runtime permissions and hands each answer to the listener of its request. The
 * activity passes its onRequestPermissionsResult here.
 */
public class PermissionHelper {

    public interface OnPermissionResultListener {
        void onPermissionResult(boolean granted);
    }

    /** Kept across activity instances: the answer may reach a recreated activity. */
    private static final SparseArray<OnPermissionResultListener> pendingRequests = new SparseArray<>();

    private final Activity activity;

    private PermissionHelper(Activity activity) {
        this.activity = activity;
    }

    public static PermissionHelper with(Activity activity) {
        return new PermissionHelper(activity);
    }

    /**
     * Asks for the permissions not yet granted; the listener learns whether all are granted.
     */
    public void request(String[] permissions, int requestCode, OnPermissionResultListener listener) {
        boolean granted = true;
        for (String permission : permissions) {
            // Every permission must already be granted to skip the dialog; an empty array counts
            // as granted and answers true at once.
            granted &= ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED;
        }
        if (granted) {
            listener.onPermissionResult(true);
            return;
        }
        synchronized (pendingRequests) {
            // A later request with the same code replaces the listener that is waiting.
            pendingRequests.put(requestCode, listener);
        }
        ActivityCompat.requestPermissions(activity, permissions, requestCode);
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        OnPermissionResultListener listener;
        synchronized (pendingRequests) {
            listener = pendingRequests.get(requestCode);
            // Removed before the call, so a second answer for the same code finds no listener and
            // is ignored.
            pendingRequests.remove(requestCode);
        }
        if (listener == null) {
            return;
        }
        // An empty result, as when the request is interrupted, counts as denied; for example,
        // {GRANTED, DENIED} gives false.
        boolean granted = grantResults.length > 0;
        for (int result : grantResults) {
            granted &= result == PackageManager.PERMISSION_GRANTED;
        }
        listener.onPermissionResult(granted);
    }
}
