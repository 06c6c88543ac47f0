/*
 * Wraps a SearchableVenueInterface and passes each getter to it on every call, so values are read
 * from the venue each time and never stored here. matches() is the filter that GoogleMapSearch
 * applies.
 */
package com.allevan.android.goevent.goframework.search.venue;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.google.android.gms.maps.model.LatLng;

import java.io.Serializable;
import java.util.Locale;

/**
 * A venue of the map search: the texts, position, order and images of the venue it is built
 * from. It travels in the search's APP_DATA, so that venue must be Serializable (as GOMarker is).
 */
public class SearchableVenue implements Serializable {

    private final SearchableVenueInterface venue;

    public SearchableVenue(SearchableVenueInterface venue) {
        this.venue = venue;
    }

    public String getId() {
        return venue.getSearchableId();
    }

    public String getTitle() {
        return venue.getSearchableTitle();
    }

    public String getSubtitle() {
        return venue.getSearchableSubtitle();
    }

    public LatLng getPosition() {
        return venue.getSearchableLatLng();
    }

    public int getSortOrder() {
        return venue.getSearchableSortOrder();
    }

    /**
     * @return 0 for a venue marker, 1 for an entry whose image comes from getImageUrl()
     */
    public int getType() {
        return venue.getSearchableType();
    }

    public Drawable getImage(Context context) {
        return venue.getSearchableImage(context);
    }

    public Drawable getTagImage(Context context) {
        return venue.getSearchableTagImage(context);
    }

    public String getImageUrl() {
        return venue.getSearchableImageUrl();
    }

    /**
     * @return whether the title, subtitle or description contains the query, ignoring case
     */
    boolean matches(String query) {
        // The query and the texts are lowercased with the same default locale, so case is ignored.
        // An empty query is contained in every text, so every venue matches it.
        final String needle = query.toLowerCase(Locale.getDefault());
        // The title, subtitle and description must all be non-null, since each one is lowercased.
        for (String text : new String[]{getTitle(), getSubtitle(), venue.getSearchableDescription()}) {
            if (text.toLowerCase(Locale.getDefault()).contains(needle)) {
                // The first text that contains the query decides; the rest are not checked.
                return true;
            }
        }
        return false;
    }
}
