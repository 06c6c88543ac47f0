/*
 * Finds GOSQLiteProvider's private static instance by reflection and closes its database when that
 * is still open. It then clears the instance, so the next getInstance call builds a new provider
 * on the current data folder.
 */
package com.allevan.android.goevent.goframework.sqlite;

import android.database.sqlite.SQLiteDatabase;

import java.lang.reflect.Field;

/**
 * Test support: Robolectric gives each test a new application and data folder but keeps static
 * fields, so a test that reads the schedule database first drops the provider an earlier test
 * left, with its open database.
 */
public final class GOSQLiteProviderReset {

    private GOSQLiteProviderReset() {}

    public static void reset() throws Exception {
        final Field instance = GOSQLiteProvider.class.getDeclaredField("instance");
        instance.setAccessible(true);
        final Object provider = instance.get(null);
        if (provider != null) {
            final Field database = GOSQLiteProvider.class.getDeclaredField("database");
            database.setAccessible(true);
            final SQLiteDatabase open = (SQLiteDatabase) database.get(provider);
            // Only a database that is still open is closed; a provider whose database is null or
            // already closed is just dropped.
            if (open != null && open.isOpen()) {
                open.close();
            }
        }
        instance.set(null, null);
    }
}
