/*
 * Gathers the enumerations that the build-time configuration and the schedule screens choose from.
 */
package com.allevan.android.goevent.derivation;

/**
 * Enumerations of this app's build-time choices.
 */
public class Constants {

    /**
     * Which objects carry a favorite star: none, the shows, or the artists and events.
     */
    public enum FavoriteMode {
        Disabled,
        Show,
        ArtistEvent
    }

    /**
     * Where a moment stands against the festival (or a show): before it, during it or after it.
     */
    public enum GOSchedulePeriod {
        /**
         * Each period has a fixed number from getValue, 0 to 2 in time order, which stays the same
         * even if the constants are reordered, unlike ordinal().
         */
        Before(0),
        During(1),
        After(2);

        private final int value;

        GOSchedulePeriod(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * Sort orders of the discover screen, by their index in the configuration.
     */
    public enum DiscoverSortMode {
        /**
         * The constants are read by position, so inserting or moving one changes which sort order
         * an existing index selects; index 0 is Alphabetical.
         */
        Alphabetical,
        HeadlinersThenRandom,
        HeadlinersThenAlphabetical,
        Random
    }
}
