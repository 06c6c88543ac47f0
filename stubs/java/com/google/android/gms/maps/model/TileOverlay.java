/*
 * Stand-in for Google Play services' TileOverlay: a tile layer of the stand-in GoogleMap, asked
 * for its tiles through its provider.
 */
package com.google.android.gms.maps.model;

public final class TileOverlay {

    private final TileProvider tileProvider;

    public TileOverlay(TileProvider tileProvider) {
        this.tileProvider = tileProvider;
    }
}
