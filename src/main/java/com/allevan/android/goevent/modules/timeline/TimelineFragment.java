/*
 * Loads one day's shows through a cursor loader built from Requests.TIMELINE and a tag formatter,
 * then draws them as absolutely placed text views. The layout has FrameLayout rows: one header row
 * of hour labels, then one row per venue. Horizontal position is time converted at 120 dp per
 * hour, measured from the whole hour of the earliest start and shifted right past the 100 dp venue
 * column. The rows sit in a horizontal scroll view inside a vertical one, so the grid scrolls both
 * ways. Every cursor delivery rebuilds all rows.
 */
package com.allevan.android.goevent.modules.timeline;

import android.app.LoaderManager;
import android.content.Context;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.allevan.android.goevent.Requests;
import com.allevan.android.goevent.derivation.DetailViewConfiguration;
import com.allevan.android.goevent.derivation.FeatureHelper;
import com.allevan.android.goevent.gcframework.sqlite.GCCursor;
import com.allevan.android.goevent.gcframework.sqlite.GCSQLiteUtils;
import com.allevan.android.goevent.gcframework.util.GCDateUtils;
import com.allevan.android.goevent.goframework.GOFragment;
import com.allevan.android.goevent.goframework.manager.GOColorManager;
import com.allevan.android.goevent.goframework.sqlite.GOSQLiteCursorLoader;
import com.allevan.android.goevent.goframework.tag.AbstractScheduleTagFormatter;
import com.allevan.android.goevent.goframework.tag.filtered.ListFilteredTagFormatter;
import com.allevan.android.goevent.goframework.tag.restricted.ListRestrictedTagFormatter;
import com.allevan.android.goevent.goframework.util.GOUtils;
import com.allevan.android.goevent.goframework.util.Time;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The shows of a day (argument com.allevan.android.goevent.DATE), one row per venue against the
 * hours, restricted or filtered by the list's tag-id arguments. A tap on a show opens its detail.
 */
public class TimelineFragment extends GOFragment implements LoaderManager.LoaderCallbacks<Cursor> {
    /**
     * The value must be a serialized Date. onCreateLoader dereferences the arguments without a
     * null check.
     */
    public static final String ARGS_DATE = "com.allevan.android.goevent.DATE";

    /**
     * Identifies this loader within the fragment's LoaderManager.
     */
    private static final int LOADER_ID = 10;
    /**
     * Pixels per hour come from this: a 30-minute show is 60 dp wide.
     */
    private static final int HOUR_WIDTH_DP = 120;
    /**
     * Width of the venue title column; every time offset starts to the right of it.
     */
    private static final int VENUE_WIDTH_DP = 100;
    private static final int ROW_HEIGHT_DP = 56;

    /**
     * Holds the hour row and the venue rows, all rebuilt by showTimeline.
     */
    private LinearLayout rows;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final Context context = inflater.getContext();
        rows = new LinearLayout(context);
        rows.setOrientation(LinearLayout.VERTICAL);
        final HorizontalScrollView horizontal = new HorizontalScrollView(context);
        horizontal.addView(rows);
        final ScrollView vertical = new ScrollView(context);
        vertical.addView(horizontal);
        vertical.setBackgroundColor(GOColorManager.from(context).getColor("monthcontainer_background"));
        return vertical;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // initLoader reuses an existing loader, for example after a configuration change, and
        // delivers its last cursor again.
        getLoaderManager().initLoader(LOADER_ID, null, this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
        final Bundle args = getArguments();
        final Date date = (Date) args.getSerializable(ARGS_DATE);
        // Restricted tag ids take precedence. Without them the filtered formatter gets the filter
        // and exclude arrays, either of which may be absent and so null.
        final AbstractScheduleTagFormatter tagFormatter = args.containsKey("com.allevan.android.goevent.goframework.args.RESTRICTED_TAG_IDS")
                ? new ListRestrictedTagFormatter(getActivity(), null, args.getIntArray("com.allevan.android.goevent.goframework.args.RESTRICTED_TAG_IDS"), GOUtils.BaseType.SHOW, 51301)
                : new ListFilteredTagFormatter(getActivity(), null, args.getIntArray("com.allevan.android.goevent.goframework.args.FILTER_TAG_IDS"), args.getIntArray("com.allevan.android.goevent.goframework.args.EXCLUDE_TAG_IDS"), GOUtils.BaseType.SHOW, 51301);
        // The day is written into the query as an SQLite date string.
        return new GOSQLiteCursorLoader(getActivity(), String.format(Locale.US, Requests.TIMELINE, GCSQLiteUtils.sqliteDateString(date)),
                tagFormatter, true, null, null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        final List<Show> shows = new ArrayList<>();
        // Rewinds the cursor, since a loader may deliver the same cursor again after it was
        // already read to the end.
        cursor.moveToPosition(-1);
        while (cursor.moveToNext()) {
            final Show show = new Show(cursor);
            // A show without a start time has no place on the timeline.
            if (show.start != null && show.end != null)
                shows.add(show);
        }
        showTimeline(shows);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

    /**
     * Lays the shows out from the hour of the first start to the hour after the last end.
     */
    private void showTimeline(List<Show> shows) {
        // Clearing first stops a second delivery from stacking duplicate rows.
        rows.removeAllViews();
        if (shows.isEmpty()) {
            return;
        }
        // Scans all shows for the earliest start and the latest end.
        long first = Long.MAX_VALUE;
        long last = Long.MIN_VALUE;
        for (Show show : shows) {
            first = Math.min(first, show.start.getTime());
            last = Math.max(last, show.end.getTime());
        }
        // The deprecated setters work in local time. For example, a first start of 14:35:20 gives
        // an origin near 14:00:00.
        final Date firstHour = new Date(first);
        firstHour.setMinutes(0);
        firstHour.setSeconds(0);
        final long origin = firstHour.getTime();

        final Context context = rows.getContext();
        final GOColorManager colors = GOColorManager.from(context);
        final FrameLayout hours = addRow(context);
        // One label per hour while hour < last. With origin 14:00, an end at 16:30 gives 14h, 15h
        // and 16h, while an end at exactly 16:00 gives only 14h and 15h.
        for (long hour = origin; hour < last; hour += Time.GD_HOUR) {
            final TextView label = addText(hours, GCDateUtils.formatDate(context, GCDateUtils.DateFormat.HHh, new Date(hour)), left(origin, hour), dp(HOUR_WIDTH_DP));
            label.setTextColor(colors.getColor("monthcontainer_text"));
        }

        FrameLayout row = null;
        String venueId = null;
        for (final Show show : shows) {
            // Starts a new row whenever the venue id changes, so shows of one venue must arrive
            // consecutively or that venue gets several rows.
            if (row == null || !show.venueId.equals(venueId)) {
                venueId = show.venueId;
                row = addRow(context);
                final TextView venue = addText(row, show.venueTitle, 0, dp(VENUE_WIDTH_DP));
                venue.setTextColor(colors.getColor("monthcontainer_text"));
            }
            // Example: origin 14:00 and a show from 14:30 to 15:15 gives a left edge of 100 + 60
            // dp and a width of 90 dp.
            final TextView cell = addText(row, show.title, left(origin, show.start.getTime()), toPixels(show.end.getTime() - show.start.getTime()));
            cell.setTextColor(colors.getColor("barcontainer_text"));
            cell.setBackground(colors.getStateListColorDrawable("barcontainer_background", "barcontainer_background_pressed"));
            // The lambda captures this iteration's show, so each cell opens its own detail.
            cell.setOnClickListener(v -> openDetail(show));
        }
    }

    private FrameLayout addRow(Context context) {
        final FrameLayout row = new FrameLayout(context);
        // WRAP_CONTENT width lets the widest row set how far the horizontal scroll reaches.
        rows.addView(row, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, dp(ROW_HEIGHT_DP)));
        return row;
    }

    /**
     * Adds a text at that left edge and width, less a pixel that parts it from the next.
     */
    private TextView addText(FrameLayout row, String text, int left, int width) {
        final TextView view = new TextView(row.getContext());
        view.setText(text);
        view.setGravity(Gravity.CENTER_VERTICAL);
        view.setPadding(dp(4), 0, dp(4), 0);
        view.setSingleLine();
        // Example: one hour at density 2 is 240 px wide, so the view is 239 px wide.
        final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width - 1, ViewGroup.LayoutParams.MATCH_PARENT);
        // FrameLayout places children at the top left, so the left margin alone sets the
        // horizontal position.
        params.leftMargin = left;
        row.addView(view, params);
        return view;
    }

    /**
     * @return the left edge of a time, right of the venue column
     */
    private int left(long origin, long time) {
        // Example: 90 minutes after origin, at density 1, gives 100 + 180 = 280 px.
        return dp(VENUE_WIDTH_DP) + toPixels(time - origin);
    }

    private int toPixels(long duration) {
        // Multiplying before dividing keeps the precision in long arithmetic. Example: 45 minutes
        // at 240 px per hour gives 180 px; the result is truncated.
        return (int) (duration * dp(HOUR_WIDTH_DP) / Time.GD_HOUR);
    }

    private void openDetail(Show show) {
        final Bundle args = new Bundle();
        args.putInt("com.allevan.android.goevent.extra.GOEVENT_ID", show.objectId);
        args.putInt("com.allevan.android.goevent.extra.GOEVENT_TYPE", show.objectType);
        // The detail screen class is chosen from the show's object type and opened as a modal
        // activity.
        startActivity(FeatureHelper.createModalFragmentActivity(getActivity(), DetailViewConfiguration.getDetailClassForType(show.objectType), args));
    }

    private int dp(int value) {
        // Converts dp to pixels for the current display; the cast truncates any fraction.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    /**
     * A row of Requests.TIMELINE.
     */
    private static class Show {
        final int objectId;
        final int objectType;
        final String title;
        final String venueId;
        final String venueTitle;
        final Date start;
        final Date end;

        Show(Cursor cursor) {
            objectId = GCCursor.getInt(cursor, "Id");
            objectType = GCCursor.getInt(cursor, "ObjectType");
            title = GCCursor.getString(cursor, "Title");
            venueId = GCCursor.getString(cursor, "VenueId");
            venueTitle = GCCursor.getString(cursor, "VenueTitle");
            // Each timestamp is built from separate date and time columns. It can be null, and
            // onLoadFinished drops such shows.
            start = GCCursor.getDatetime(cursor, "ShowDateStart", "ShowTimeStart");
            end = GCCursor.getDatetime(cursor, "ShowDateEnd", "ShowTimeEnd");
        }
    }
}
