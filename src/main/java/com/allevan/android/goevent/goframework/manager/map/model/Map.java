/*
 * Holds one map's settings, fixed at construction, together with two collections that start empty
 * and can be changed. getVenueLocations and getPersonalMarkers return the collections themselves,
 * not copies. Entries added through them therefore become part of this Map for everyone who holds
 * it. The class name is the same as java.util.Map, so a file that uses both must qualify one of
 * them.
 */
package com.allevan.android.goevent.goframework.manager.map.model;

import android.util.SparseArray;

import com.allevan.android.goevent.modules.googlemap.GOPersonalMarker;

import java.util.ArrayList;
import java.util.List;

/**
 * A map of the festival site, as read from the Maps table, with its venue locations and the
 * user's personal markers.
 */
public class Map {

    private final int id;
    private final String name;
    private final boolean showGoogleMap;
    private final double centerLatitude;
    private final double centerLongitude;
    private final int centerRadius;
    private final boolean friendsFinderActivated;
    private final int sortOrder;
    /**
     * withOverlay and overlaySuffix are separate fields; nothing in this class ties the suffix to
     * the flag.
     */
    private final boolean withOverlay;
    private final float minZoom;
    private final float maxZoom;
    private final String overlaySuffix;

    /** Venue locations on this map by venue id. */
    private final SparseArray<VenueLocation> venueLocations = new SparseArray<VenueLocation>();
    /**
     * Starts empty and is changed only through the list returned by getPersonalMarkers().
     */
    private final List<GOPersonalMarker> personalMarkers = new ArrayList<GOPersonalMarker>();

    /**
     * Values are stored as given, with no checks; for example, a minZoom above maxZoom is kept
     * unchanged.
     */
    public Map(int id, String name, boolean showGoogleMap, double centerLatitude, double centerLongitude,
               int centerRadius, boolean friendsFinderActivated, int sortOrder, boolean withOverlay,
               float minZoom, float maxZoom, String overlaySuffix) {
        this.id = id;
        this.name = name;
        this.showGoogleMap = showGoogleMap;
        this.centerLatitude = centerLatitude;
        this.centerLongitude = centerLongitude;
        this.centerRadius = centerRadius;
        this.friendsFinderActivated = friendsFinderActivated;
        this.sortOrder = sortOrder;
        this.withOverlay = withOverlay;
        this.minZoom = minZoom;
        this.maxZoom = maxZoom;
        this.overlaySuffix = overlaySuffix;
    }

    public int getId() {
        return id;
    }

    public boolean isShowGoogleMap() {
        return showGoogleMap;
    }

    public double getCenterLatitude() {
        return centerLatitude;
    }

    public double getCenterLongitude() {
        return centerLongitude;
    }

    public int getSortOrder() {
        return sortOrder;
    }

    public float getMinZoom() {
        return minZoom;
    }

    public float getMaxZoom() {
        return maxZoom;
    }

    public boolean isFriendFinderActivated() {
        return friendsFinderActivated;
    }

    public boolean isWithOverlay() {
        return withOverlay;
    }

    public String getOverlaySuffix() {
        return overlaySuffix;
    }

    /**
     * The live array keyed by venue id: a put for a venue that is already present replaces its
     * location.
     */
    public SparseArray<VenueLocation> getVenueLocations() {
        return venueLocations;
    }

    public List<GOPersonalMarker> getPersonalMarkers() {
        return personalMarkers;
    }
}
