/*
 * Runs the search once, in the constructor: it keeps the venues that SearchableVenue.matches
 * accepts for the query, then sorts them with the given comparator. getSearchResults returns that
 * list itself, not a copy.
 */
package com.allevan.android.goevent.goframework.search.venue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Searches the venues of a map: those whose title, subtitle or description contains the query,
 * ignoring case, in the comparator's order.
 */
public class GoogleMapSearch<T extends SearchableVenue> {

    private final ArrayList<T> results = new ArrayList<T>();

    public GoogleMapSearch(List<T> venues, String query, Comparator<T> comparator) {
        for (T venue : venues) {
            if (venue.matches(query)) {
                results.add(venue);
            }
        }
        // Collections.sort is stable, so venues the comparator ranks as equal keep their order
        // from the input list.
        Collections.sort(results, comparator);
    }

    public ArrayList<T> getSearchResults() {
        return results;
    }
}
