/*
 * Finds the festival days that hold shows and picks which one to show first. BackgroundDatesLoader
 * builds an SQL query off the main thread from the configured start and end days and an optional
 * tag filter. It turns each returned row into a DateInfo and hands the list to its listener on the
 * main thread. getClosestDate then chooses a day from such a list for a given moment; it reads
 * nothing itself and keeps no state, so it works on any list.
 */
package com.allevan.android.goevent.goframework.manager;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;

import com.allevan.android.goevent.Requests;
import com.allevan.android.goevent.gcframework.sqlite.GCSQLiteUtils;
import com.allevan.android.goevent.gcframework.util.GCDateUtils;
import com.allevan.android.goevent.goframework.manager.model.DateInfo;
import com.allevan.android.goevent.goframework.sqlite.GOSQLiteProvider;
import com.allevan.android.goevent.goframework.tag.DateTagFormatter;
import com.allevan.android.goevent.root.GoeventApplication;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The days of the festival that have shows.
 */
public class GODateManager {

    /**
     * The factory ignores its context because the manager holds no fields;
     * GoeventApplication.getManager is handed it to build the shared instance.
     */
    public static GODateManager from(final Context context) {
        return GoeventApplication.getManager(context, GODateManager.class, c -> new GODateManager());
    }

    private GODateManager() {
    }

    /**
     * @return the day of the list that now falls on, else the one nearest to now; null for no days
     */
    public Date getClosestDate(final Date now, final List<DateInfo> dates) {
        Date closest = null;
        // A day that falls on now returns at once, even if an earlier entry was nearer in
        // milliseconds. For example, with now at 10 June 15:00 and days 9 June and 11 June at
        // midnight, the distances are 39 h and 9 h, so 11 June wins. Neither list nor now may be
        // null.
        for (DateInfo dateInfo : dates) {
            if (GCDateUtils.isSameDay(now, dateInfo.date)) {
                return dateInfo.date;
            }
            // The comparison is strict, so on a tie the entry that came first in the list is kept.
            if (closest == null || Math.abs(dateInfo.date.getTime() - now.getTime()) < Math.abs(closest.getTime() - now.getTime())) {
                closest = dateInfo.date;
            }
        }
        return closest;
    }

    /**
     * Loads, in the background, the days between the festival's first and last configured days
     * (general_date_start and general_date_end) on which a show the tag formatter lets through
     * falls, in order.
     */
    public static class BackgroundDatesLoader extends AsyncTask<Void, Void, List<DateInfo>> {

        /**
         * Told on the main thread; an empty list means no days.
         */
        public interface DateLoaderListener {
            void onDatesLoaded(List<DateInfo> dateInfos);
        }

        private final Context context;
        private final DateTagFormatter tagFormatter;
        private final DateLoaderListener listener;

        public BackgroundDatesLoader(final Context context, final DateTagFormatter tagFormatter, final DateLoaderListener listener) {
            // The task may outlive the screen that started it; holding only the application
            // context keeps that screen from being held in memory.
            this.context = context.getApplicationContext();
            this.tagFormatter = tagFormatter;
            this.listener = listener;
        }

        @Override
        protected List<DateInfo> doInBackground(final Void... params) {
            final GOConfigManager config = GOConfigManager.from(context);
            final StringBuilder condition = new StringBuilder();
            final List<String> args = new ArrayList<>();
            if (tagFormatter != null) {
                tagFormatter.appendRequestExpression("Shows._id", condition, args);
            }
            // The filter is prefixed with "AND " only when the formatter wrote something, so with
            // no filter the placeholder is replaced by nothing and the query stays valid.
            if (condition.length() > 0) {
                condition.insert(0, "AND ");
            }
            // The configured start and end values fill the two format slots of
            // Requests.DATE_MANAGER before the tag placeholder is replaced.
            final String request = String.format(Locale.US, Requests.DATE_MANAGER,
                    config.getString("general_date_start"), config.getString("general_date_end"))
                    .replace("##TAG_FILTER##", condition);

            final List<DateInfo> dates = new ArrayList<>();
            // The arguments are bound in the order the formatter appended them, which must match
            // the order of its ? marks in the condition.
            final Cursor cursor = GOSQLiteProvider.getInstance(context).getDatabase().rawQuery(request, args.toArray(new String[args.size()]));
            try {
                while (cursor.moveToNext()) {
                    final Date date = GCSQLiteUtils.dateFromSQLiteDate(cursor.getString(0));
                    // Rows whose text does not parse as a date are dropped, so the list may be
                    // shorter than the cursor.
                    if (date != null) {
                        dates.add(new DateInfo(date));
                    }
                }
            } finally {
                // Closing in finally releases the cursor even when parsing throws.
                cursor.close();
            }
            return dates;
        }

        @Override
        protected void onPostExecute(final List<DateInfo> dateInfos) {
            // Runs on the main thread, so the listener must not be null.
            listener.onDatesLoaded(dateInfos);
        }
    }
}
