/*
 * Holds this app's build-time choices as constants: which objects carry a favorite star, and which
 * features the left menu lists and under which titles. Nothing here changes at run time.
 */
package com.allevan.android.goevent.derivation;

/**
 * This app's build-time feature choices.
 */
public class Config_Android {

    public static class Features {

        public static class Favorite {
            /** The artist, event and show lists all carry stars. */
            public static final Constants.FavoriteMode MODE = Constants.FavoriteMode.ArtistEvent;
        }
    }

    /**
     * The features the left menu offers, in this order, with the GOTextManager id of each title.
     * A feature whose screen FeatureHelper cannot open is left out of the menu.
     */
    public static class LeftMenu {
        /**
         * FEATURES and TEXT_IDS are parallel arrays: the title of FEATURES[i] is TEXT_IDS[i], so
         * FEATURE_MAP at index 6 is titled by 100207. Both arrays must keep the same length and
         * must be reordered together.
         */
        public static final String[] FEATURES = {
                FeatureHelper.FEATURE_DISCOVER,
                FeatureHelper.FEATURE_ARTISTS,
                FeatureHelper.FEATURE_EVENTS,
                FeatureHelper.FEATURE_SHOWS_DAILY,
                FeatureHelper.FEATURE_SHOWS_FULL,
                FeatureHelper.FEATURE_VENUES,
                FeatureHelper.FEATURE_MAP,
                FeatureHelper.FEATURE_SETTINGS
        };
        public static final int[] TEXT_IDS = {
                100201,
                100202,
                100203,
                100204,
                100205,
                100206,
                100207,
                100208
        };
    }
}
