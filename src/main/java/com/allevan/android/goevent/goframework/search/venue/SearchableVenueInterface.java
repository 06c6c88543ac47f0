/*
 * Describes a venue as the map search lists it: three non-null texts, a map position, a sort key,
 * a type, and images that are either resolved through a Context or read from an address.
 */
package com.allevan.android.goevent.goframework.search.venue;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;

import com.google.android.gms.maps.model.LatLng;

/**
 * A venue the map search can list: its texts, position, order and images.
 */
public interface SearchableVenueInterface {

    String getSearchableId();

    @NonNull
    String getSearchableTitle();

    @NonNull
    String getSearchableSubtitle();

    @NonNull
    String getSearchableDescription();

    LatLng getSearchableLatLng();

    int getSearchableSortOrder();

    /** 0 for a venue marker, 1 for an entry whose image comes from getSearchableImageUrl(). */
    int getSearchableType();

    Drawable getSearchableImage(Context context);

    Drawable getSearchableTagImage(Context context);

    String getSearchableImageUrl();
}
