/*
 * Holds the result of one fixed SQL request as built by a Reader, filled on the first get and
 * dropped by flush. The colour and configuration managers each keep one and flush it when their
 * data changes.
 */
package com.allevan.android.goevent.goframework.manager;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;

import com.allevan.android.goevent.gcframework.sqlite.GCSQLiteUtils;
import com.allevan.android.goevent.goframework.sqlite.GOSQLiteProvider;

/**
 * What a manager reads from the rows of one request on the current language's database: read on
 * the first use, kept until flushed. A failed request reads as no rows.
 */
class GODatabaseCache<T> {

    interface Reader<T> {
        /**
         * @return the data of the rows, read with moveToNext()
         */
        T read(Cursor cursor);
    }

    private final String request;
    private final Reader<T> reader;
    private T data;

    GODatabaseCache(final String request, final Reader<T> reader) {
        this.request = request;
        this.reader = reader;
    }

    /**
     * The method is synchronized, so threads that call it at the same time run the request only
     * once. A reader that returns null makes every call query again.
     */
    synchronized T get(final Context context) {
        if (this.data == null) {
            Cursor cursor = GCSQLiteUtils.rawQuery(GOSQLiteProvider.getInstance(context).getDatabase(), this.request);
            if (cursor == null) {
                // An empty cursor with no columns lets the reader's moveToNext loop end at once,
                // so a failed query yields an empty result instead of a crash.
                cursor = new MatrixCursor(new String[0]);
            }
            try {
                this.data = this.reader.read(cursor);
            } finally {
                // The cursor is closed even when the reader throws. In that case data stays null
                // and the next call retries.
                cursor.close();
            }
        }
        return this.data;
    }

    synchronized void flush() {
        this.data = null;
    }
}
