/*
 * Stand-in for Google Play services' TileProvider: gives the tile of a tile overlay at (x, y)
 * for a zoom level.
 */
package com.google.android.gms.maps.model;

public interface TileProvider {

    /** The answer for a square that has no tile. */
    Tile NO_TILE = new Tile(-1, -1, null);

    Tile getTile(int x, int y, int zoom);
}
