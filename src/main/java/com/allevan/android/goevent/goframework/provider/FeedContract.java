package com.allevan.android.goevent.goframework.provider;

import android.content.ContentUris;
import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Contract class for interacting with {@link FeedProvider}.
 */
public class FeedContract {
    /**
     * Content provider authority.
     */
    public static final String CONTENT_AUTHORITY = "com.allevan.android.hamburgcruisedays.feed";

    /**
     * Base URI built from {@link #CONTENT_AUTHORITY}.
     */
    private static final Uri BASE_URI = Uri.parse("content://" + CONTENT_AUTHORITY);

    public static class Rss implements BaseColumns {
        /**
         * Fully qualified URI for this {@link com.allevan.android.goevent.goframework.provider.FeedContract} table.
         */
        public static final Uri CONTENT_URI = BASE_URI.buildUpon().appendPath("rss").build();

        /**
         * MIME type for a list of rss feeds.
         */
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.goevent.rss";
        /**
         * MIME type for an individual rss feed.
         */
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/rss";

        /**
         * Build {@link android.net.Uri} for requested {@link Rss#_ID}.
         *
         * @param rssId _id of the rss feed.
         */
        public static Uri buildRssUri(long rssId) {
            // Negative ids give null, not a URI.
            if (rssId < 0)
                return null;
            return ContentUris.withAppendedId(CONTENT_URI, rssId);
        }

        /**
         * Build {@link android.net.Uri} for the requested rss type.
         */
        public static Uri buildRssUriForType(int type) {
            return CONTENT_URI.buildUpon()
                    .appendPath("type")
                    .appendPath(Integer.toString(type))
                    .build();
        }
    }

    public static class Tweets implements BaseColumns {
        /**
         * Fully qualified URI for this {@link Tweets} table.
         */
        public static final Uri CONTENT_URI = BASE_URI.buildUpon().appendPath("tweets").build();

        /**
         * MIME type for a list of tweets.
         */
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.goevent.twitter";

        /**
         * Build {@link android.net.Uri} for requested {@link Tweets#_ID}.
         *
         * @param tweetId _id of the tweet.
         */
        public static Uri buildTweetUri(long tweetId) {
            // Negative ids give null, not a URI.
            if (tweetId < 0)
                return null;
            return ContentUris.withAppendedId(CONTENT_URI, tweetId);
        }
    }
}
