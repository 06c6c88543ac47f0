/*
 * A GOMarker that also records its map's id, so markers saved together can be sorted back to their
 * maps.
 */
package com.allevan.android.goevent.modules.googlemap;

import com.google.android.gms.maps.model.Marker;
import com.google.gson.annotations.SerializedName;

/**
 * A marker the user put on a map; kept in the preferences (as JSON) with the id of its map.
 */
public class GOPersonalMarker extends GOMarker {

    /**
     * Stored in JSON under the key map_id.
     */
    @SerializedName("map_id") private int mapId;

    /**
     * The base class takes what it needs from the Google Maps marker.
     */
    public GOPersonalMarker(Marker marker, int mapId) {
        super(marker);
        this.mapId = mapId;
    }

    public int getMapId() {
        return mapId;
    }
}
