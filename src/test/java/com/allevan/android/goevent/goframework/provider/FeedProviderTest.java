/*
 * Exercises FeedProvider through a ContentResolver: RSS rows grouped by type, replaced and deleted
 * per type, and tweets keyed by _id, where repeats are skipped and earlier tweets get a header
 * flag. Each helper builds ContentValues that the provider's bulkInsert takes, and count() queries
 * only _id to count rows under a URI.
 */
package com.allevan.android.goevent.goframework.provider;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class FeedProviderTest {
    private ContentResolver resolver;

    @Before
    public void setUp() {
        // Registers the provider under its authority, so the application's resolver routes
        // FeedContract URIs to it.
        Robolectric.setupContentProvider(FeedProvider.class, FeedContract.CONTENT_AUTHORITY);
        resolver = RuntimeEnvironment.getApplication().getContentResolver();
    }

    private static ContentValues rss(int type, String title) {
        ContentValues v = new ContentValues();
        v.put("rss_type", type);
        v.put("title", title);
        // The date copies the title, so the order produced by RssQuery.SORT_ORDER can be checked
        // by title.
        v.put("date", title);
        return v;
    }

    private static ContentValues tweet(long id, String createdAt) {
        ContentValues v = new ContentValues();
        v.put("_id", id);
        v.put("text", "t" + id);
        v.put("created_at", createdAt);
        return v;
    }

    private int count(android.net.Uri uri) {
        Cursor c = resolver.query(uri, new String[]{"_id"}, null, null, null);
        int n = c.getCount();
        c.close();
        return n;
    }

    @Test
    public void rssByTypeAndTweets() {
        resolver.bulkInsert(FeedContract.Rss.buildRssUriForType(1), new ContentValues[]{rss(1, "a"), rss(1, "b")});
        resolver.bulkInsert(FeedContract.Rss.buildRssUriForType(2), new ContentValues[]{rss(2, "c")});
        // a new set of one type replaces that type's rows only
        resolver.bulkInsert(FeedContract.Rss.buildRssUriForType(1), new ContentValues[]{rss(1, "d"), rss(1, "e"), rss(1, "f")});

        Cursor c = resolver.query(FeedContract.Rss.buildRssUriForType(1), FeedProvider.RssQuery.PROJECTION, null, null,
                FeedProvider.RssQuery.SORT_ORDER);
        assertEquals(3, c.getCount());
        c.moveToFirst();
        // Of d, e and f, the row that SORT_ORDER puts first is f.
        assertEquals("f", c.getString(FeedProvider.RssQuery.TITLE));
        c.close();
        // Three rows of type 1 after the replacement plus one row of type 2 gives 4 across all
        // types.
        assertEquals(4, count(FeedContract.Rss.CONTENT_URI));

        // Deleting by type returns the number of rows removed, 3, and leaves the type-2 row.
        assertEquals(3, resolver.delete(FeedContract.Rss.buildRssUriForType(1), null, null));
        assertEquals(1, count(FeedContract.Rss.CONTENT_URI));

        assertEquals(2, resolver.bulkInsert(FeedContract.Tweets.CONTENT_URI,
                new ContentValues[]{tweet(10, "2026-01-01"), tweet(11, "2026-01-02")}));
        // a tweet sent again is skipped; the new one is kept
        assertEquals(1, resolver.bulkInsert(FeedContract.Tweets.CONTENT_URI,
                new ContentValues[]{tweet(11, "2026-01-02"), tweet(12, "2026-01-03")}));
        // Ids 10, 11 and 12: the repeated 11 was not stored twice.
        assertEquals(3, count(FeedContract.Tweets.CONTENT_URI));
    }

    @Test
    public void newTweetsFlagThePreviousNewestAsHeader() {
        // Two separate inserts: when tweet 2 arrives, tweet 1 is the newest stored row.
        resolver.bulkInsert(FeedContract.Tweets.CONTENT_URI, new ContentValues[]{tweet(1, "2026-01-01")});
        resolver.bulkInsert(FeedContract.Tweets.CONTENT_URI, new ContentValues[]{tweet(2, "2026-01-02")});
        Cursor c = resolver.query(FeedContract.Tweets.CONTENT_URI, FeedProvider.TwitterQuery.PROJECTION, "_id=1", null, null);
        c.moveToFirst();
        // The row that was newest before the later insert is the one flagged as header.
        assertEquals(1, c.getInt(FeedProvider.TwitterQuery.HEADER));
        c.close();
    }
}
