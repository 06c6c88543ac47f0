package com.allevan.android.goevent.goframework.provider;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Contract class holding the multimedia content URIs and MIME types.
 */
public class MultimediaContract {
    /**
     * Content provider authority.
     */
    public static final String CONTENT_AUTHORITY = "com.allevan.android.hamburgcruisedays.multimedia";

    /**
     * Base URI built from {@link #CONTENT_AUTHORITY}.
     */
    private static final Uri BASE_URI = Uri.parse("content://" + CONTENT_AUTHORITY);

    /**
     * Photos can be reached directly by id or listed under an album.
     */
    public static class Photos implements BaseColumns {
        /**
         * Fully qualified URI for the photos table from {@link MultimediaContract}.
         */
        public static final Uri CONTENT_URI = BASE_URI.buildUpon().appendPath("photos").build();

        /**
         * MIME type for a list of photos.
         */
        public static final String CONTENT_TYPE =
                "vnd.android.cursor.dir/vnd.goevent.photo";

        /**
         * MIME type for an individual photo.
         */
        public static final String CONTENT_ITEM_TYPE =
                "vnd.android.cursor.item/vnd.goevent.photo";

        /**
         * Build {@link android.net.Uri} for requested {@link Photos#_ID}.
         *
         * @param id of the photo.
         */
        public static Uri buildPhotoUri(long id) {
            // Negative ids give null, not a URI.
            if (id < 0)
                return null;
            return CONTENT_URI.buildUpon().appendPath(Long.toString(id)).build();
        }

        /**
         * Build {@link android.net.Uri} for requested {@link Albums#_ID}.
         *
         * @param albumId _id of the album.
         */
        public static Uri buildPhotosForAlbumUri(long albumId) {
            // Negative album ids give null.
            if (albumId < 0)
                return null;
            return Albums.CONTENT_URI.buildUpon()
                    .appendPath(Long.toString(albumId))
                    .appendPath("photos").build();
        }
    }

    public static class Videos implements BaseColumns {
        /**
         * Fully qualified URI for the videos table from {@link MultimediaContract}.
         */
        public static final Uri CONTENT_URI = BASE_URI.buildUpon().appendPath("videos").build();

        /**
         * MIME type for a list of videos.
         */
        public static final String CONTENT_TYPE =
                "vnd.android.cursor.dir/vnd.goevent.video";

        /**
         * MIME type for an individual video.
         */
        public static final String CONTENT_ITEM_TYPE =
                "vnd.android.cursor.item/vnd.goevent.video";

        /**
         * Build {@link android.net.Uri} for requested {@link Videos#_ID}.
         *
         * @param id of the video.
         */
        public static Uri buildVideoUri(long id) {
            // Negative ids give null, not a URI.
            if (id < 0)
                return null;
            return CONTENT_URI.buildUpon().appendPath(Long.toString(id)).build();
        }
    }

    public static class Albums implements BaseColumns {
        /**
         * Fully qualified URI for the albums table from {@link MultimediaContract}.
         */
        public static final Uri CONTENT_URI = BASE_URI.buildUpon().appendPath("albums").build();

        /**
         * MIME type for a list of albums.
         */
        public static final String CONTENT_TYPE =
                "vnd.android.cursor.dir/vnd.goevent.album";

        /**
         * MIME type for an individual album.
         */
        public static final String CONTENT_ITEM_TYPE =
                "vnd.android.cursor.item/vnd.goevent.album";

        /**
         * Build {@link android.net.Uri} for requested {@link com.allevan.android.goevent.goframework.provider.MultimediaContract.Albums#_ID}.
         *
         * @param albumId _id of the album.
         */
        public static Uri buildAlbumUri(long albumId) {
            // Negative ids give null, not a URI.
            if (albumId < 0)
                return null;
            return CONTENT_URI.buildUpon().appendPath(Long.toString(albumId)).build();
        }
    }
}
