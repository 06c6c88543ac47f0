/*
 * Tracks the device position for a set of listeners and works out walking times from the last
 * known location. startTrackingPosition adds a listener, asks for the location permission through
 * the last activity seen by from, and then registers one platform listener on every enabled
 * provider. Every state change, including permission refusal, reaches the listeners through a
 * main-thread Handler. The platform updates are removed only when the last listener stops
 * tracking. The listener list is shared by all these paths.
 */
package com.allevan.android.goevent.goframework.manager;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.allevan.android.goevent.goframework.util.PermissionHelper;
import com.allevan.android.goevent.root.GoeventApplication;
import com.google.android.gms.maps.model.LatLng;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * The device's position: the last known location, the walking time from it to a place, and the
 * tracking of the position for the screens that follow it (the location permission is asked
 * through the last activity the manager was taken from).
 */
public class GOLocationManager {

    /**
     * Told of the tracking's state: STATE_NO_LOCATION, STATE_WAITING or STATE_LOCATION (with the
     * location).
     */
    public interface LocationSimpleListener {
        void update(int state, Location lastLocation);
    }

    /** No position can come: the permission was refused or no location provider is on. */
    public static final int STATE_NO_LOCATION = 1025;
    /** Waiting for a first position. */
    public static final int STATE_WAITING = 1026;
    /** A position is known. */
    public static final int STATE_LOCATION = 1027;

    /** Metres walked in a minute, at 5 km/h. */
    private static final float WALKING_METRES_PER_MINUTE = 5000f / 60;
    /**
     * Tags this manager's permission request for PermissionHelper.
     */
    private static final int REQUEST_LOCATION_PERMISSION = 1025;
    /**
     * Each provider reports at most every 10 s and only after a move of 10 m.
     */
    private static final long UPDATE_MIN_TIME_MS = 10000;
    private static final float UPDATE_MIN_DISTANCE_M = 10;

    private final Context context;
    private final List<LocationSimpleListener> listeners = new ArrayList<>();
    /**
     * Posting through this handler delivers every update on the main thread and always after the
     * call that caused it returns.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private WeakReference<Activity> activity = new WeakReference<>(null);
    /**
     * One shared platform listener serves all the listeners; it forwards each new position as
     * STATE_LOCATION and ignores provider and status changes.
     */
    private final LocationListener platformListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            notifyListeners(STATE_LOCATION, location);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    /**
     * @param context an activity is kept (weakly) to ask for the location permission
     */
    public static GOLocationManager from(final Context context) {
        final GOLocationManager manager = GoeventApplication.getManager(context, GOLocationManager.class, GOLocationManager::new);
        if (context instanceof Activity) {
            // Each call with an activity replaces the stored one, so the permission prompt uses
            // the latest screen. The weak reference lets that screen be freed after it closes.
            manager.activity = new WeakReference<>((Activity) context);
        }
        return manager;
    }

    private GOLocationManager(final Context context) {
        this.context = context;
    }

    /**
     * Follows the position for the listener, after asking for the location permission. The
     * listener is told the state later on the main thread, never during this call.
     */
    public void startTrackingPosition(final LocationSimpleListener listener) {
        // A listener already in the list is not added twice and causes no new request.
        if (isTrackingPosition(listener)) {
            return;
        }
        listeners.add(listener);
        final Activity activity = this.activity.get();
        // With no live activity no permission is asked; if it was never granted, requestUpdates
        // catches the SecurityException and reports STATE_NO_LOCATION.
        if (activity == null) {
            requestUpdates();
            return;
        }
        PermissionHelper.with(activity).request(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
                REQUEST_LOCATION_PERMISSION, new PermissionHelper.OnPermissionResultListener() {
                    @Override
                    public void onPermissionResult(boolean granted) {
                        if (granted) {
                            requestUpdates();
                        } else {
                            notifyListeners(STATE_NO_LOCATION, null);
                        }
                    }
                });
    }

    public void stopTrackingPosition(final LocationSimpleListener listener) {
        listeners.remove(listener);
        // Other listeners keep the shared platform updates running; only the last one to leave
        // stops them.
        if (listeners.isEmpty()) {
            locationManager().removeUpdates(platformListener);
        }
    }

    public boolean isTrackingPosition(final LocationSimpleListener listener) {
        return listeners.contains(listener);
    }

    /**
     * Asks the enabled providers for positions, and tells the listeners what is known now.
     */
    private void requestUpdates() {
        final LocationManager locationManager = locationManager();
        final Location last = getLastLocation();
        int state;
        try {
            // Removing first keeps the shared platform listener from being registered twice with
            // the same provider when a second listener starts tracking.
            locationManager.removeUpdates(platformListener);
            final List<String> providers = locationManager.getProviders(true);
            for (String provider : providers) {
                locationManager.requestLocationUpdates(provider, UPDATE_MIN_TIME_MS, UPDATE_MIN_DISTANCE_M, platformListener, Looper.getMainLooper());
            }
            // A known last position gives STATE_LOCATION at once. Otherwise no enabled provider
            // gives STATE_NO_LOCATION, and any enabled provider gives STATE_WAITING.
            state = last != null ? STATE_LOCATION : providers.isEmpty() ? STATE_NO_LOCATION : STATE_WAITING;
        } catch (SecurityException e) {
            state = STATE_NO_LOCATION;
        }
        notifyListeners(state, last);
    }

    private void notifyListeners(final int state, final Location location) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Iterating over a copy lets a listener stop tracking from inside update without
                // breaking the loop.
                for (LocationSimpleListener listener : new ArrayList<>(listeners)) {
                    listener.update(state, location);
                }
            }
        });
    }

    private LocationManager locationManager() {
        return (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * @return the newest location the enabled providers know, or null (none, or no permission)
     */
    public Location getLastLocation() {
        final LocationManager locationManager = locationManager();
        Location last = null;
        try {
            for (String provider : locationManager.getProviders(true)) {
                final Location location = locationManager.getLastKnownLocation(provider);
                // Providers are compared by fix time, so the newest fix wins whatever its
                // accuracy.
                if (location != null && (last == null || location.getTime() > last.getTime())) {
                    last = location;
                }
            }
        } catch (SecurityException e) {
            // The location permission was not granted: the position is unknown.
        }
        return last;
    }

    /**
     * @param activity the screen that shows the time
     * @return the minutes to walk from the last location to the position, rounded up;
     * Integer.MAX_VALUE when either is unknown
     */
    public int timeValueToWalkTo(final LatLng position, final Activity activity) {
        final Location location = getLastLocation();
        if (position == null || location == null) {
            return Integer.MAX_VALUE;
        }
        // distanceBetween writes the distance in metres into the first slot of the array.
        final float[] metres = new float[1];
        Location.distanceBetween(location.getLatitude(), location.getLongitude(), position.latitude, position.longitude, metres);
        // At 5000/60 ≈ 83.33 m per minute, 1000 m gives exactly 12 minutes, while 1001 m gives
        // 12.01, rounded up to 13.
        return (int) Math.ceil(metres[0] / WALKING_METRES_PER_MINUTE);
    }

    /**
     * @return the walking time as text (text 20013, "5 minutes"), "" when it is unknown
     */
    public String timeToWalkTo(final LatLng position, final Activity activity) {
        final int minutes = timeValueToWalkTo(position, activity);
        // Integer.MAX_VALUE is the "unknown" mark from timeValueToWalkTo and becomes the empty
        // string. Otherwise the minutes are passed twice to GOTextManager's quantity text 20013.
        return minutes == Integer.MAX_VALUE ? "" : GOTextManager.from(context).getStringQuantity(20013, minutes, minutes);
    }
}
