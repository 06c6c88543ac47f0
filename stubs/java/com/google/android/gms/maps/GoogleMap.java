/*
 * Stand-in for Google Play services' GoogleMap (a renderer that cannot run here): a plain map
 * that holds the markers added to it and draws nothing. Only the members the app calls.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {

    private final List<Marker> markers = new ArrayList<>();

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker("m" + markers.size(), options.getPosition(), markers);
        markers.add(marker);
        return marker;
    }
}
