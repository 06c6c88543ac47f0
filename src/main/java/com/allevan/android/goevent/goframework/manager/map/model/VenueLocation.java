/*
 * Holds the position of one venue on one map; its four values are set once by the constructor.
 * Only latitude and longitude have getters, and the map and venue ids are kept alongside them.
 */
package com.allevan.android.goevent.goframework.manager.map.model;

/**
 * Where a venue lies on a map (a row of VenuesLocations).
 */
public class VenueLocation {

    private final int mapId;
    private final int venueId;
    private final double latitude;
    private final double longitude;

    public VenueLocation(int mapId, int venueId, double latitude, double longitude) {
        this.mapId = mapId;
        this.venueId = venueId;
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }
}
