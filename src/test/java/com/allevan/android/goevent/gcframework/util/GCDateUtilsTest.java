/*
 * Checks GCDateUtils.formatWith in language 0 on one show day. It covers the full day-and-time
 * range, the times-only form when the reference day is the show's day, and the form that repeats
 * the date when the end falls a day later.
 */
package com.allevan.android.goevent.gcframework.util;

import android.content.Context;

import com.allevan.android.goevent.gcframework.sqlite.GCSQLiteUtils;
import com.allevan.android.goevent.goframework.manager.GOLocaleManager;
import com.allevan.android.goevent.goframework.sqlite.GOSQLiteProviderReset;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Date;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class GCDateUtilsTest {

    @Test
    public void showDatesWithTheBundledFormats() throws Exception {
        // Starts from a freshly reset provider, because Robolectric keeps static state between
        // tests.
        GOSQLiteProviderReset.reset();
        Context context = RuntimeEnvironment.getApplication();
        GOLocaleManager.from(context).setPreferedLanguage(0);
        // Day and times are parsed apart and passed apart, just as the shows table stores
        // date_start and time_start.
        Date day = GCSQLiteUtils.dateFromSQLiteDate("2017-09-15");
        Date start = GCSQLiteUtils.timeFromSQLiteDate("20:00:00");
        Date end = GCSQLiteUtils.timeFromSQLiteDate("21:15:00");

        // 2017-09-15 is a Friday, so the day reads "Fri 15 September", and the time range follows
        // after a comma.
        assertEquals("Fri 15 September, 20:00 - 21:15", GCDateUtils.formatWith(context, day, start, day, end));
        // on the reference day only the times show
        assertEquals("20:00 - 21:15", GCDateUtils.formatWith(context, day, start, day, end, day));
        // a show over more than a day shows its end date too
        assertEquals("Fri 15 September, 20:00 - Sat 16 September, 21:15",
                GCDateUtils.formatWith(context, day, start, GCDateUtils.dateByAddingDays(day, 1), end));
    }
}
