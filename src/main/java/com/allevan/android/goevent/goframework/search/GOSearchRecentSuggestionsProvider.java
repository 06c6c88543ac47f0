/*
 * Registers a recent-search-suggestions provider under a fixed authority. setupSuggestions must
 * run in the constructor, before the framework queries it.
 */
package com.allevan.android.goevent.goframework.search;

import android.content.SearchRecentSuggestionsProvider;

public class GOSearchRecentSuggestionsProvider extends SearchRecentSuggestionsProvider {

    public final static String AUTHORITY = "com.allevan.android.hamburgcruisedays.searchSuggestions";
    /**
     * DATABASE_MODE_QUERIES stores only the query text, with no second display line.
     */
    public final static int MODE = DATABASE_MODE_QUERIES;

    public GOSearchRecentSuggestionsProvider() {
        setupSuggestions(AUTHORITY, MODE);
    }

}
