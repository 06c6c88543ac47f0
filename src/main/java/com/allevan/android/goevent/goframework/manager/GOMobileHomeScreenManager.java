/*
 * Chooses the home screen feature for a moment from dated rows of the schedule database. A
 * GODatabaseCache runs the request, parses each row's start as a date-time or else as a plain
 * date, drops rows that parse as neither, and sorts the rest by start. getCurrentHomeFeature walks
 * that sorted list. flush drops the cache, so the next call reads the rows again, for example in a
 * new language.
 */
package com.allevan.android.goevent.goframework.manager;

import android.content.Context;

import com.allevan.android.goevent.Requests;
import com.allevan.android.goevent.gcframework.sqlite.GCSQLiteUtils;
import com.allevan.android.goevent.root.GoeventApplication;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

/**
 * The home screen's feature over time, from the MobileHomeScreen table of the current language's
 * database: each row's feature (a feature name or "url/<value>") is shown from its date_start
 * ('yyyy-MM-dd' or 'yyyy-MM-dd HH:mm:ss') on. Read once and kept until flushed.
 */
public class GOMobileHomeScreenManager implements GOManager {

    private static class HomeScreen implements Comparable<HomeScreen> {
        final Date start;
        final String feature;

        HomeScreen(final Date start, final String feature) {
            this.start = start;
            this.feature = feature;
        }

        @Override
        public int compareTo(final HomeScreen other) {
            // Ordering by start is what lets getCurrentHomeFeature stop replacing the feature once
            // starts pass the date. Collections.sort is stable, so rows with equal starts keep the
            // query's order.
            return this.start.compareTo(other.start);
        }
    }

    private final Context context;
    private final GODatabaseCache<ArrayList<HomeScreen>> homeScreens = new GODatabaseCache<>(Requests.HOME_SCREENS_REQUEST, cursor -> {
        final ArrayList<HomeScreen> homeScreens = new ArrayList<>();
        while (cursor.moveToNext()) {
            // The date-time form is tried first; a plain 'yyyy-MM-dd' value falls back to the date
            // parser.
            Date start = GCSQLiteUtils.datetimeFromSQLiteDate(cursor.getString(0));
            if (start == null) {
                start = GCSQLiteUtils.dateFromSQLiteDate(cursor.getString(0));
            }
            if (start != null) {
                homeScreens.add(new HomeScreen(start, cursor.getString(1)));
            }
        }
        Collections.sort(homeScreens);
        return homeScreens;
    });

    public static GOMobileHomeScreenManager from(final Context context) {
        return GoeventApplication.getManager(context, GOMobileHomeScreenManager.class, GOMobileHomeScreenManager::new);
    }

    private GOMobileHomeScreenManager(final Context context) {
        this.context = context;
    }

    /**
     * @return the feature of the latest row started at the date; before every start, the
     * earliest row's; null without rows
     */
    public String getCurrentHomeFeature(final Date date) {
        String feature = null;
        for (HomeScreen homeScreen : this.homeScreens.get(this.context)) {
            // The first row is always taken; later rows replace it while they have started. For
            // example, rows starting 1, 5 and 9 June with date 6 June give the 5 June feature, and
            // date 31 May gives the 1 June one. Among equal starts the last one wins.
            if (feature == null || !homeScreen.start.after(date)) {
                feature = homeScreen.feature;
            }
        }
        return feature;
    }

    @Override
    public void flush(final Context context) {
        // The context argument is not needed; the cache is simply emptied and refilled on the next
        // get.
        this.homeScreens.flush();
    }
}
