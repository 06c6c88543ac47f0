/*
 * Stand-in for Google Play services' Marker: a marker held by the stand-in GoogleMap, keeping
 * what the app sets on it. Only the members the app calls.
 */
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {

    private final String id;
    private final List<Marker> mapMarkers;
    private LatLng position;
    private String title;
    private String snippet;
    private BitmapDescriptor icon;
    private boolean visible = true;
    private float zIndex;
    private boolean flat;
    private float anchorU = 0.5f;
    private float anchorV = 1.0f;

    public Marker(String id, LatLng position, List<Marker> mapMarkers) {
        this.id = id;
        this.position = position;
        this.mapMarkers = mapMarkers;
    }

    public String getId() {
        return id;
    }

    public LatLng getPosition() {
        return position;
    }

    /**
     * These setters only store their values, which this class never reads back, while in Play
     * services they change the marker drawn on the map.
     */
    public void setTitle(String title) {
        this.title = title;
    }

    public void setSnippet(String snippet) {
        this.snippet = snippet;
    }

    public void setIcon(BitmapDescriptor icon) {
        this.icon = icon;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public void setZIndex(float zIndex) {
        this.zIndex = zIndex;
    }

    public void setFlat(boolean flat) {
        this.flat = flat;
    }

    public void setAnchor(float anchorU, float anchorV) {
        this.anchorU = anchorU;
        this.anchorV = anchorV;
    }

    public void remove() {
        mapMarkers.remove(this);
    }
}
