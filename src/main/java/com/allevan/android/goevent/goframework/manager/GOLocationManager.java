package com.allevan.android.goevent.goframework.manager;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.allevan.android.goevent.root.GoeventApplication;
import com.google.android.gms.maps.model.LatLng;

/**
 * The device's position: the last known location and the walking time from it to a place.
 */
public class GOLocationManager {

    /** Metres walked in a minute, at 5 km/h. */
    private static final float WALKING_METRES_PER_MINUTE = 5000f / 60;

    private final Context context;

    public static GOLocationManager from(final Context context) {
        return GoeventApplication.getManager(context, GOLocationManager.class, GOLocationManager::new);
    }

    private GOLocationManager(final Context context) {
        this.context = context;
    }

    /**
     * @return the newest location the enabled providers know, or null (none, or no permission)
     */
    public Location getLastLocation() {
        final LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location last = null;
        try {
            for (String provider : locationManager.getProviders(true)) {
                final Location location = locationManager.getLastKnownLocation(provider);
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
        final float[] metres = new float[1];
        Location.distanceBetween(location.getLatitude(), location.getLongitude(), position.latitude, position.longitude, metres);
        return (int) Math.ceil(metres[0] / WALKING_METRES_PER_MINUTE);
    }

    /**
     * @return the walking time as text (text 20013, "5 minutes"), "" when it is unknown
     */
    public String timeToWalkTo(final LatLng position, final Activity activity) {
        final int minutes = timeValueToWalkTo(position, activity);
        return minutes == Integer.MAX_VALUE ? "" : GOTextManager.from(context).getStringQuantity(20013, minutes, minutes);
    }
}
