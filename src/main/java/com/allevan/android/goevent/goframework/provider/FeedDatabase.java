/*
 * An SQLiteOpenHelper for feed.db: onCreate makes the Rss and Tweets tables on first open, and any
 * change of DATABASE_VERSION drops and recreates both tables.
 */
package com.allevan.android.goevent.goframework.provider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Local database of the feeds kept by {@link FeedProvider}: RSS items and tweets.
 */
public class FeedDatabase extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "feed.db";
    /**
     * Raising this makes onUpgrade run on existing installs, which deletes all stored feed items.
     */
    private static final int DATABASE_VERSION = 1;

    public FeedDatabase(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // rss_type is NOT NULL, so an Rss insert without it fails; header_flag is 0 unless it is
        // set.
        db.execSQL("CREATE TABLE Rss (_id INTEGER PRIMARY KEY, title TEXT, subtitle TEXT, thumbnail_url TEXT, "
                + "image_url TEXT, content TEXT, content_url TEXT, rss_type INTEGER NOT NULL, date TEXT, "
                + "priority INTEGER, header_flag INTEGER DEFAULT 0)");
        // A tweet's id is its primary key, so a tweet sent again is refused.
        db.execSQL("CREATE TABLE Tweets (_id INTEGER PRIMARY KEY, user_name TEXT, user_id TEXT, text TEXT, "
                + "created_at TEXT, profile_image_url TEXT, header_flag INTEGER DEFAULT 0)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // IF EXISTS lets the drop succeed even when a table is absent.
        db.execSQL("DROP TABLE IF EXISTS Rss");
        db.execSQL("DROP TABLE IF EXISTS Tweets");
        onCreate(db);
    }
}
