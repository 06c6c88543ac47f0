/*
 * Stand-in for Google Play services' GoogleMap (a renderer that cannot run here): a plain map
 * that holds the markers, tile overlays, camera and settings given to it and draws nothing.
 * Only the members the app calls.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {

    public static final int MAP_TYPE_NONE = 0;

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnMapLongClickListener {
        void onMapLongClick(LatLng point);
    }

    private final List<Marker> markers = new ArrayList<>();
    private final List<TileOverlay> tileOverlays = new ArrayList<>();
    /** 1: the normal Google map. */
    private int mapType = 1;
    private float minZoom = 2;
    private float maxZoom = 21;
    private LatLng cameraTarget = new LatLng(0, 0);
    private float cameraZoom = minZoom;
    private OnMarkerClickListener markerClickListener;
    private OnMapLongClickListener mapLongClickListener;

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker("m" + markers.size(), options.getPosition(), markers);
        markers.add(marker);
        return marker;
    }

    public TileOverlay addTileOverlay(TileOverlayOptions options) {
        // The provider is kept but never asked for tiles, whereas the real map requests them as it
        // draws.
        TileOverlay overlay = new TileOverlay(options.getTileProvider());
        tileOverlays.add(overlay);
        return overlay;
    }

    public void setMapType(int type) {
        mapType = type;
    }

    public void setMinZoomPreference(float zoom) {
        minZoom = zoom;
        cameraZoom = Math.max(cameraZoom, minZoom);
    }

    public void setMaxZoomPreference(float zoom) {
        maxZoom = zoom;
        cameraZoom = Math.min(cameraZoom, maxZoom);
    }

    /** Moves the camera to the update's target, and to its zoom (kept within the preferences) when it has one. */
    public void moveCamera(CameraUpdate update) {
        cameraTarget = update.target;
        if (!Float.isNaN(update.zoom)) {
            cameraZoom = Math.max(minZoom, Math.min(maxZoom, update.zoom));
        }
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        // Kept but never called, as this map takes no touches; the real map calls it when a marker
        // is tapped.
        markerClickListener = listener;
    }

    public void setOnMapLongClickListener(OnMapLongClickListener listener) {
        mapLongClickListener = listener;
    }
}
