/*
 * Content provider over two SQLite tables, Rss and Tweets, opened through FeedDatabase. Incoming
 * URIs are mapped to three codes. query and delete share one scheme: a GCSelectionBuilder gets the
 * table, an optional rss_type filter taken from the path, and then the caller's selection.
 * bulkInsert replaces all stored RSS rows of one type, but appends tweets, flags the previous
 * newest tweet as a header and trims the table to 500 rows. update changes nothing and returns 0.
 * Any URI not matched makes getType, query, insert and delete throw UnsupportedOperationException.
 */
package com.allevan.android.goevent.goframework.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.util.Log;

import com.allevan.android.goevent.gcframework.util.GCSelectionBuilder;

import java.util.Arrays;
import java.util.List;

/**
 * Provider that stores {@link com.allevan.android.goevent.goframework.provider.FeedContract} data with rss flow and tweets.
 */
public class FeedProvider extends ContentProvider {
    private static final String LOG_TAG = FeedProvider.class.getSimpleName();

    /**
     * Built once for the class; URIs that match no pattern map to UriMatcher.NO_MATCH and fall
     * into the default branches.
     */
    private static final UriMatcher URI_MATCHER = buildUriMatcher();
    private FeedDatabase database;

    /**
     * The codes only need to be distinct from each other and from NO_MATCH.
     */
    private static final int TWEETS = 200;
    private static final int RSS = 100;
    private static final int RSS_TYPE = 101;

    private static UriMatcher buildUriMatcher() {
        final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
        final String authority = FeedContract.CONTENT_AUTHORITY;

        matcher.addURI(authority, "rss", RSS);
        // "#" matches a numeric segment only: rss/type/2 gives RSS_TYPE, while rss/type/news
        // matches nothing.
        matcher.addURI(authority, "rss/type/#", RSS_TYPE);
        matcher.addURI(authority, "tweets", TWEETS);
        return matcher;
    }

    @Override
    public boolean onCreate() {
        database = new FeedDatabase(getContext());
        return true;
    }

    public interface RssQuery {
        String[] PROJECTION = {
                "_id",
                "title",
                "subtitle",
                "thumbnail_url",
                "image_url",
                "content",
                "content_url",
                "rss_type",
                "date",
                "priority",
                "header_flag"
        };

        /**
         * Each index is the position of the same column in PROJECTION, so the two must change
         * together.
         */
        int _ID = 0;
        int TITLE = 1;
        int SUBTITLE = 2;
        int THUMBNAIL_URL = 3;
        int IMAGE_URL = 4;
        int CONTENT = 5;
        int CONTENT_URL = 6;
        int TYPE = 7;
        int DATE = 8;
        int PRIORITY = 9;
        int HEADER_FLAG = 10;

        String SORT_ORDER = "date DESC";
        //Oldest items first, used when deleting.
        String SORT_ORDER_DELETE = "date ASC";
    }

    public interface TwitterQuery {
        String[] PROJECTION = {
                "_id",
                "user_name",
                "user_id",
                "text",
                "created_at",
                "profile_image_url",
                "header_flag"
        };

        /**
         * Indices follow PROJECTION order; HEADER is header_flag at position 6.
         */
        int _ID = 0;
        int AUTHOR = 1;
        int AUTHOR_ID = 2;
        int TEXT = 3;
        int DATE = 4;
        int IMAGE_URL = 5;
        int HEADER = 6;

        String SORT_ORDER = "created_at DESC";
        //Oldest items first, used when deleting.
        String SORT_ORDER_DELETE = "created_at ASC";
    }

    @Override
    public String getType(Uri uri) {
        final int match = URI_MATCHER.match(uri);
        // Both RSS codes report the list MIME type; no URI here yields an item type.
        switch (match) {
            case RSS:
            case RSS_TYPE:
                return FeedContract.Rss.CONTENT_TYPE;
            case TWEETS:
                return FeedContract.Tweets.CONTENT_TYPE;
            default:
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Log.v(LOG_TAG, "query(uri=" + uri + ", proj=" + Arrays.toString(projection) + ")");
        final SQLiteDatabase db = database.getReadableDatabase();

        final GCSelectionBuilder builder = new GCSelectionBuilder();
        final int match = URI_MATCHER.match(uri);
        final List<String> pathSegments = uri.getPathSegments();

        switch (match) {
            case RSS: {
                builder.table("Rss");
                builder.where(selection, selectionArgs);
                return builder.query(db, projection, sortOrder);
            }
            case RSS_TYPE: {
                final String rssType = pathSegments.get(2);
                builder.table("Rss");
                builder.where("rss_type=?", rssType);
                // The caller's selection is added after the type filter, so both restrict the
                // result.
                builder.where(selection, selectionArgs);
                return builder.query(db, projection, sortOrder);
            }
            case TWEETS: {
                builder.table("Tweets");
                builder.where(selection, selectionArgs);
                return builder.query(db, projection, sortOrder);
            }
            default: {
                throw new UnsupportedOperationException("Unknown uri: " + uri);
            }
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        Log.v(LOG_TAG, "insert(uri=" + uri + ")");
        final SQLiteDatabase db = database.getWritableDatabase();
        // Only Tweets inserts return a row URI; Rss inserts return null. insertOrThrow throws on
        // failure instead of returning -1.
        Uri returnUri = null;

        final int match = URI_MATCHER.match(uri);
        switch (match) {
            case RSS: {
                db.insertOrThrow("Rss", null, values);
                break;
            }
            case RSS_TYPE: {
                db.insertOrThrow("Rss", null, values);
                break;
            }
            case TWEETS: {
                final long twitterId = db.insertOrThrow("Tweets", null, values);
                returnUri = FeedContract.Tweets.buildTweetUri(twitterId);
                break;
            }
            default: {
                throw new UnsupportedOperationException("Unknown uri: " + uri);
            }
        }
        return returnUri;
    }

    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
        Log.v(LOG_TAG, "bulkInsert(uri=" + uri + ", values=" + values + ")");
        final SQLiteDatabase db = database.getWritableDatabase();
        final int match = URI_MATCHER.match(uri);
        int returnCount = 0;
        switch (match) {
            case RSS:
            case RSS_TYPE: {
                // An empty batch returns 0 before values[0] is read or a transaction opens.
                if (values.length == 0)
                    return 0; //Nothing to insert
                // Only the first row's rss_type decides which stored rows are replaced; later rows
                // are inserted whatever their type.
                final int rss_type = values[0].getAsInteger("rss_type");
                db.beginTransaction();
                try {
                    // Counts how many rows the batch adds beyond those stored for that type,
                    // floored at 0. Example: 12 new values with 10 stored gives 2, and 8 with 10
                    // gives 0.
                    Cursor cursor = query(uri, FeedProvider.RssQuery.PROJECTION, "rss_type=" + rss_type, null, FeedProvider.RssQuery.SORT_ORDER);
                    if (values.length - cursor.getCount() > 0)
                        returnCount = values.length - cursor.getCount();
                    cursor.close();
                    // Deleting and reinserting inside one transaction replaces the whole type; an
                    // exception before setTransactionSuccessful rolls back and keeps the old rows.
                    // db.insert returns -1 rather than throwing, so a failed row is dropped and
                    // the rest still commit.
                    delete(uri, "rss_type=" + rss_type, null);
                    for (ContentValues value : values) {
                        db.insert("Rss", null, value);
                    }
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
                break;
            }
            //For twitter we keep the 500 last twitts
            case TWEETS: {
                // Upper bound on stored tweets, enforced after the inserts below.
                final int twitterStoredNumber = 500;

                long lastSavedTwitId = -1;
                int twitsCount = 0;
                // Reads the newest stored tweet and the stored row count before inserting. They
                // stay -1 and 0 when the table is empty.
                Cursor cursor = query(uri, FeedProvider.TwitterQuery.PROJECTION, null, null, FeedProvider.TwitterQuery.SORT_ORDER);
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        lastSavedTwitId = cursor.getLong(FeedProvider.TwitterQuery._ID);
                        twitsCount = cursor.getCount();
                    }
                    cursor.close();
                }

                db.beginTransaction();
                try {
                    for (ContentValues value : values) {
                        try {
                            // Each row has its own try, so a row that throws is skipped while the
                            // rest of the batch and the transaction go on; only successful inserts
                            // are counted.
                            if (db.insertOrThrow("Tweets", null, value) != -1) {
                                returnCount++;
                            }
                        } catch (SQLException e) {
                            // Rows that fail to insert are skipped
                        }
                    }

                    //If every new twit was inserted, flag the most recent previously saved twit with a header.
                    if (returnCount == values.length && lastSavedTwitId != -1) {
                        Log.v(LOG_TAG, "bulkInsert add header");
                        // Example: 20 values all inserted with a stored newest _id of 87 sets
                        // header_flag 1 on row 87; if only 19 went in, nothing is flagged.
                        ContentValues cv = new ContentValues();
                        cv.put("header_flag", 1);
                        db.update("Tweets", cv, "_id=" + lastSavedTwitId, null);
                    }

                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }

                // Trimming runs in its own transaction after the inserts have committed, so a
                // failure here keeps the new tweets. Example: 490 stored plus 30 inserted is 520,
                // so the 20 oldest by created_at are deleted.
                if (twitsCount + returnCount > twitterStoredNumber) {
                    Log.v(LOG_TAG, "DELETE");
                    db.beginTransaction();
                    try {
                        Log.v(LOG_TAG, "DELETE");
                        db.execSQL("DELETE FROM Tweets WHERE _id IN (SELECT _id FROM Tweets ORDER BY created_at ASC LIMIT ?)",
                                new String[]{Integer.toString(twitsCount + returnCount - twitterStoredNumber)});
                        db.setTransactionSuccessful();
                    } finally {
                        db.endTransaction();
                    }
                }
                break;
            }
            default: {
                // ContentProvider's default inserts each row through insert, which throws for
                // unknown URIs.
                returnCount = super.bulkInsert(uri, values);
                break;
            }
        }
        return returnCount;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Ignores every argument, writes nothing and always reports 0 rows changed.
        return 0;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        Log.v(LOG_TAG, "delete(uri=" + uri + ", selection=" + selection + ", selectionArgs=" + Arrays.toString(selectionArgs) + ")");
        final SQLiteDatabase db = database.getWritableDatabase();

        final GCSelectionBuilder builder = new GCSelectionBuilder();
        final int match = URI_MATCHER.match(uri);
        final List<String> pathSegments = uri.getPathSegments();

        // Uses the same URI mapping as query: rss/type/3 deletes Rss rows with rss_type 3 that
        // also match the caller's selection, and the builder's count is returned.
        switch (match) {
            case RSS: {
                builder.table("Rss");
                builder.where(selection, selectionArgs);
                return builder.delete(db);
            }
            case RSS_TYPE: {
                final String rssType = pathSegments.get(2);
                builder.table("Rss");
                builder.where("rss_type=?", rssType);
                builder.where(selection, selectionArgs);
                return builder.delete(db);
            }
            case TWEETS: {
                builder.table("Tweets");
                builder.where(selection, selectionArgs);
                return builder.delete(db);
            }
            default: {
                throw new UnsupportedOperationException("Unknown uri: " + uri);
            }
        }
    }
}
