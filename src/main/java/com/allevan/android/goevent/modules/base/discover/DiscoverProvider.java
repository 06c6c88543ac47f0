package com.allevan.android.goevent.modules.base.discover;

import android.app.Activity;
import android.app.LoaderManager;
import android.content.Context;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.allevan.android.goevent.derivation.Constants;
import com.allevan.android.goevent.gcframework.sqlite.GCCursor;
import com.allevan.android.goevent.gcframework.sqlite.GCSQLiteUtils;
import com.allevan.android.goevent.gcframework.util.GCDateUtils;
import com.allevan.android.goevent.goframework.audio.GOAudioConstants;
import com.allevan.android.goevent.goframework.audio.spotify.GOSpotify;
import com.allevan.android.goevent.goframework.format.CursorCombinedFormatter;
import com.allevan.android.goevent.goframework.format.CursorFormatter;
import com.allevan.android.goevent.goframework.format.CursorSimpleDateFormatter;
import com.allevan.android.goevent.goframework.format.CursorSimpleStringFormatter;
import com.allevan.android.goevent.goframework.manager.GOAdManager;
import com.allevan.android.goevent.goframework.manager.GOConfigManager;
import com.allevan.android.goevent.goframework.manager.GOLocaleManager;
import com.allevan.android.goevent.goframework.sqlite.GOSQLiteCursorLoader;
import com.allevan.android.goevent.goframework.sqlite.GOSQLiteProvider;
import com.allevan.android.goevent.goframework.tag.basic.ListCellBasicTagFormatter;
import com.allevan.android.goevent.goframework.util.GOLinkRecognizer;
import com.allevan.android.goevent.modules.ads.Ad;
import com.allevan.android.goevent.modules.base.audio.streamingservice.deezer.DeezerUtils;
import com.allevan.android.goevent.modules.base.discover.models.AdModel;
import com.allevan.android.goevent.modules.base.discover.models.CellModel;
import com.allevan.android.goevent.modules.base.discover.models.DailyHeaderModel;
import com.allevan.android.goevent.modules.base.discover.models.FestivalHeaderModel;
import com.allevan.android.goevent.modules.base.discover.models.Model;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

/**
 * <code>LoaderManager.LoaderCallbacks</code> implementation that performs database operation to populate the discover cells.
 * <p>
 * <p>
 * This class also implements <code>Runnable</code> interface so that running it restarts the discover loader.
 */
public class DiscoverProvider implements LoaderManager.LoaderCallbacks<Cursor>, Runnable {
    /**
     * This is shared by every instance and used only to classify link URLs.
     */
    private static GOLinkRecognizer linkRecognizer = new GOLinkRecognizer();
    /**
     * These names must match the column aliases in both queries, because getAudioLinks reads them
     * by name.
     */
    private static String[] linkColumns = {"Link1", "Link2", "Link3", "Link4", "Link5", "Link6"};
    private Context context;
    private DiscoverListener listener;
    private Activity activity;
    private Integer headerPosition = null;
    private Boolean scheduleEnded;
    private Ad adBanner;

    public DiscoverProvider(Activity activity) {
        this.activity = activity;
        this.context = activity.getBaseContext();
        this.adBanner = GOAdManager.from(context).getAdBanner();
    }

    public void setDiscoverListener(DiscoverListener listener) {
        this.listener = listener;
    }

    public void unsetDiscoverListener() {
        this.listener = null;
    }

    /**
     * Checks if the last show of the show schedule has ended.
     *
     * @return True when everything has ended, false otherwise
     */
    private boolean hasShowsEnded() {
        boolean ended = false;

        // This finds the latest end over all shows, giving a show with no time_end a 75-minute
        // length. On an empty Shows table, MAX yields NULL, the string is empty and the result
        // stays false.
        Cursor cursor = GCSQLiteUtils.rawQuery(GOSQLiteProvider.getInstance(context).getDatabase(),
                "SELECT MAX(" +
                        "CASE WHEN Shows.time_end IS NULL THEN DATETIME(Shows.date_start, Shows.time_start, '+75 minutes') " +
                        "ELSE DATETIME(Shows.date_end, Shows.time_end) " +
                        "END" +
                        ") AS MaxDate FROM Shows");

        if (cursor != null) {
            if (cursor.moveToNext()) {
                String dateString = cursor.getString(0);
                if (!TextUtils.isEmpty(dateString)) {
                    Date maxDay = GCSQLiteUtils.datetimeFromSQLiteDate(dateString);
                    // The check is strict, so a schedule ending exactly now still counts as not
                    // ended.
                    if (maxDay.getTime() < new Date().getTime()) {
                        ended = true;
                    }
                }
            }

            cursor.close();
        }

        return ended;
    }

    /**
     * Calculates the actual scenario context depending on the schedule period, then, if it is 'during the event' period,
     * it checks if there are shows remaining or not.
     * It it is not anymore this period will be considered as 'after the event' period and content displayed will change.
     * Depending on the timezone flavor of the app (with or without golive), it will return either the real time or a calculated scenario
     *
     * @return The current period state
     */
    public Constants.GOSchedulePeriod getState() {
        Constants.GOSchedulePeriod timeState = GOConfigManager.from(activity).getGoliveAwareCurrentPeriod();

        // The result is cached because getState runs several times per row. Only run() clears it,
        // so the Shows table is queried once per loader restart.
        if (scheduleEnded == null) {
            scheduleEnded = hasShowsEnded();
        }

        // A During period is reported as After once every show is over. It is reported as Before
        // when discover_during_mode is off, so the schedule list is used instead of the shows
        // list.
        if (timeState == Constants.GOSchedulePeriod.During && scheduleEnded) {
            return Constants.GOSchedulePeriod.After;
        } else if (timeState == Constants.GOSchedulePeriod.During &&
                !GOConfigManager.from(context).getBoolean("discover_during_mode"))
            return Constants.GOSchedulePeriod.Before;

        return timeState;
    }

    private GOSQLiteCursorLoader createCursorLoader(Context context) {
        return new GOSQLiteCursorLoader(context, buildQuery(), getOrderBy(), null);
    }

    private String buildQuery() {
        String query = null;

        // Before and After both list discoverable events and artists, while During lists shows.
        switch (getState()) {
            case During:
                query = getShowsQuery();
                break;

            case After:
            case Before:
                query = getScheduleQuery();
                break;
        }

        return query;
    }

    private String getOrderBy() {
        String orderBy = null;

        // The shows query carries its own ORDER BY, so only the schedule query takes a sort
        // clause.
        switch (getState()) {
            case After:
            case Before:
                orderBy = getSortModeClause();
                break;
            default:
                break;
        }

        return orderBy;
    }

    /**
     * Easy to read and modifiable if needed, just add a case by sort type
     *
     * @return The sort mode for the order by query condition
     */
    private String getSortModeClause() {
        String sortClause = null;

        Constants.DiscoverSortMode sortMode = getSortMode();

        switch (sortMode) {
            case Alphabetical:
                sortClause = "Title COLLATE LOCALIZED ASC";
                break;

            case HeadlinersThenRandom:
                // "SortOrder IS NULL ASC" puts rows with a sort order first, since false sorts
                // before true. They follow in SortOrder order, and ties are shuffled.
                sortClause = "SortOrder IS NULL ASC, SortOrder ASC, RANDOM()";
                break;

            case HeadlinersThenAlphabetical:
                sortClause = "SortOrder IS NULL ASC, SortOrder ASC, Title COLLATE LOCALIZED ASC";
                break;
            case Random:
                sortClause = "RANDOM()";
                break;
            default:
                sortClause = null;
                break;
        }

        return sortClause;
    }

    private String getScheduleQuery() {
        String showTypeTable = "";
        // The query ends with a ##SORT_ORDER## marker; the clause from getOrderBy is handed to the
        // loader alongside it.
        String query =
                "SELECT " +
                        "ObjectType, " +
                        "ObjectId, " +
                        "Id, " +
                        "Title, " +
                        "Subtitle, " +
                        "PhotoSuffix, " +
                        "Link1, " +
                        "Link2, " +
                        "Link3, " +
                        "Link4, " +
                        "Link5, " +
                        "Link6, " +
                        "SortOrder, " +
                        "Tags, " +
                        "TagType " +
                        "FROM ( " +

                        "SELECT " +
                        "0 AS ObjectType, " +
                        "Events._id AS ObjectId, " +
                        "Events._id AS Id, " +
                        "Events.title AS Title, " +
                        "Events.subtitle AS Subtitle, " +
                        "Events.photo_suffix AS PhotoSuffix, " +
                        "Events.link1 AS Link1, " +
                        "Events.link2 AS Link2, " +
                        "Events.link3 AS Link3, " +
                        "Events.link4 AS Link4, " +
                        "Events.link5 AS Link5, " +
                        "Events.link6 AS Link6, " +
                        "Events.sort_order AS SortOrder, " +
                        "Events.tags AS Tags, " +
                        "0 AS TagType " +
                        "FROM Events WHERE Events.discoverable = 1 " +

                        "UNION ALL " +

                        "SELECT " +
                        "2 AS ObjectType, " +
                        "Artists._id AS ObjectId, " +
                        "Artists._id AS Id, " +
                        "Artists.title AS Title, " +
                        "Artists.subtitle AS Subtitle, " +
                        "Artists.photo_suffix AS PhotoSuffix, " +
                        "Artists.link1 AS Link1, " +
                        "Artists.link2 AS Link2, " +
                        "Artists.link3 AS Link3, " +
                        "Artists.link4 AS Link4, " +
                        "Artists.link5 AS Link5, " +
                        "Artists.link6 AS Link6, " +
                        "Artists.sort_order AS SortOrder, " +
                        "Artists.tags AS Tags, " +
                        "2 AS TagType " +
                        "FROM Artists WHERE Artists.discoverable = 1 " +
                        ") " +
                        showTypeTable + " ORDER BY ##SORT_ORDER##";

        return query;
    }

    private Constants.DiscoverSortMode getSortMode() {
        GOConfigManager config = GOConfigManager.from(context);

        int sortMode = config.getInt("discover_sortorder");
        // A stored index at or past the number of sort modes falls back to Random.
        return Constants.DiscoverSortMode.values().length > sortMode ? Constants.DiscoverSortMode.values()[sortMode] : Constants.DiscoverSortMode.Random;
    }

    /**
     * Builds shows query according to show schedule, headliners and venues
     * Following is a template of the query with comments representing the destination of each result
     * <p>
     * SELECT ShowsExtended._id             ==> Show database identifier
     * ShowsExtended.object_type            ==> Object type: Event or Artist
     * ShowsExtended.object_id              ==> Event or Artist Id
     * ShowsExtended.object_title           ==> Name
     * ShowsExtended.object_subtitle        ==> Subtitle
     * ShowsExtended.object_photo_suffix    ==> used to build image url
     * ShowsExtended.object_link1..6        ==> Links (used to find artist links)
     * ShowsExtended.ref_date               ==> Short date for display
     * ShowsExtended.time_start             ==> Short time for display
     * Venues.title                         ==> Venue short name
     * Tags                                 ==> Tag Ids (used for filtering)
     * TagType                              ==> Show detail type (Show)
     * OnAir                                ==> period value of the show relative to now (used for sorting)
     * <p>
     * FROM ShowsExtended, Venues = used for joining to show venue
     * WHERE [first condition]
     * ShowsExtended.date_start IS NOT NULL
     * [and second condition]
     * ShowsExtended.time_start IS NOT NULL
     * [must have venue attached to show
     * AND Venues._id = ShowsExtended.venue_id]
     * [and show must be discoverable]
     * AND ShowsExtended.object_discoverable = 1
     * <p>
     * ORDER BY
     * [first order by clause: on air]
     * OnAir,
     * [second by date]
     * ShowsExtended.date_start, ShowsExtended.time_start
     * [and third by title]
     * ShowsExtended.object_title COLLATE LOCALIZED ASC
     */
    private String getShowsQuery() {
        String query =
                "SELECT " +
                        "ShowsExtended._id AS Id, " +
                        "ShowsExtended.object_type AS ObjectType, " +
                        "ShowsExtended.object_id AS ObjectId, " +
                        "ShowsExtended.object_title AS Title, " +
                        "ShowsExtended.object_subtitle AS Subtitle, " +
                        "ShowsExtended.object_photo_suffix AS PhotoSuffix, " +
                        "ShowsExtended.object_link1 AS Link1, " +
                        "ShowsExtended.object_link2 AS Link2, " +
                        "ShowsExtended.object_link3 AS Link3, " +
                        "ShowsExtended.object_link4 AS Link4, " +
                        "ShowsExtended.object_link5 AS Link5, " +
                        "ShowsExtended.object_link6 AS Link6, " +
                        "ShowsExtended.ref_date AS DateStart, " +
                        "ShowsExtended.time_start AS TimeStart, " +
                        "Venues.title AS VenueTitle, " +
                        "ShowsExtended.tags AS Tags, " +
                        "1 AS TagType, " +
                        "( " +
                        "CASE WHEN '%4$s' < DATETIME(ShowsExtended.date_start, ShowsExtended.time_start) " +
                        "THEN %3$d " +
                        "WHEN ShowsExtended.date_end IS NOT NULL AND ShowsExtended.time_end IS NOT NULL AND '%4$s' > DATETIME(ShowsExtended.date_end, ShowsExtended.time_end) " +
                        "THEN %1$d " +
                        "WHEN ShowsExtended.time_end IS NULL AND '%4$s' > DATETIME(ShowsExtended.date_start, ShowsExtended.time_start, '+75 minutes') " +
                        "THEN %1$d " +
                        "ELSE %2$d " +
                        "END" +
                        ") AS OnAir " +
                        "FROM ShowsExtended, Venues WHERE " +
                        "ShowsExtended.date_start IS NOT NULL AND " +
                        "ShowsExtended.time_start IS NOT NULL AND " +
                        "Venues._id = ShowsExtended.venue_id AND " +
                        "ShowsExtended.object_discoverable = 1" +
                        " ORDER BY OnAir, ShowsExtended.date_start, ShowsExtended.time_start, " +
                        "ShowsExtended.object_title COLLATE LOCALIZED ASC";

        // Arguments map as %1$d = Before, %2$d = During, %3$d = After and %4$s = now. Locale.US
        // keeps the %d digits ASCII whatever the device locale.
        return String.format(Locale.US, query, Constants.GOSchedulePeriod.Before.getValue(), Constants.GOSchedulePeriod.During.getValue(), Constants.GOSchedulePeriod
                .After.getValue(), GCSQLiteUtils.sqliteDatetimeString(new Date()));
    }

    /**
     * Combines a date and a time given as dates in one datetime
     *
     * @param date The day used
     * @param time The time used
     * @return The day of <code>date</code> at the time of day of <code>time</code>
     */
    private Date combineDateAndTime(Date date, Date time) {
        // Both calendars use the default time zone. The result keeps the date's day and the time's
        // hours, minutes and seconds, with milliseconds at zero. For example, day D with a time of
        // 21:30:15 gives D at 21:30:15.
        GregorianCalendar dateCalendar = new GregorianCalendar();
        GregorianCalendar timeCalendar = new GregorianCalendar();
        dateCalendar.setTime(date);
        timeCalendar.setTime(time);
        // GregorianCalendar months are zero-based, but the value is copied straight from another
        // calendar, so no offset is needed.
        GregorianCalendar dateAndTime = new GregorianCalendar(dateCalendar.get(Calendar.YEAR), dateCalendar.get(Calendar.MONTH), dateCalendar
                .get(Calendar.DAY_OF_MONTH), timeCalendar.get(Calendar.HOUR_OF_DAY), timeCalendar.get(Calendar.MINUTE), timeCalendar.get(Calendar.SECOND));
        return dateAndTime.getTime();
    }

    /**
     * Builds the CellModel representing an item of the discover section
     * The same cursor can come from two different queries
     * Special fields are set depending on the current state:
     * - during schedule: subtitle with time and venue, on air value and start date
     * - out of schedule (before and after): color corresponding to tag
     *
     * @param cursor The cursor containing current iterated item
     * @return Created CellModel object
     */
    private CellModel createCellModel(Cursor cursor) {
        CellModel cell = new CellModel();
        CursorFormatter titleFormatter = new CursorSimpleStringFormatter("Title");
        CursorFormatter subtitleFormatter = new CursorCombinedFormatter(
                new CursorSimpleDateFormatter("TimeStart", GCDateUtils.DateFormat.HHmm, CursorSimpleDateFormatter.MODE_TIME),
                "VenueTitle"
        );

        cell.id = GCCursor.getInt(cursor, "ObjectId");
        // An event and an artist may share an id, so the object type is part of the stable id.
        cell.internalId = GCCursor.getInt(cursor, "Id") * 3 + GCCursor.getInt(cursor, "ObjectType");
        cell.type = GCCursor.getInt(cursor, "ObjectType");
        cell.photoSuffix = GCCursor.getString(cursor, "PhotoSuffix");
        cell.title = titleFormatter.set(context, new StringBuilder(), cursor).toString();

        // During schedule, show time, venue and on air information
        if (getState() == Constants.GOSchedulePeriod.During) {
            cell.subtitle = subtitleFormatter.set(context, new StringBuilder(), cursor).toString();
            cell.onAir = GCCursor.getInt(cursor, "OnAir");
            cell.startDate = GCCursor.getDate(cursor, "DateStart");
            cell.startDateTime = combineDateAndTime(cell.startDate, GCCursor.getTime(cursor, "TimeStart"));
        }
        // Out of event, tag color only
        else {
            // Outside the event, onAir is forced to After's value, so the During check in
            // isFestivalHeaderNeeded never matches there.
            cell.onAir = Constants.GOSchedulePeriod.After.getValue();
            cell.tagColor = (new ListCellBasicTagFormatter()).getTagColorForCurrentItem(context, cursor);
        }

        // Links are tried in Link1 to Link6 order, and the first one with a recognised audio type
        // wins. The cell keeps no audio if none matches.
        for (String link : getAudioLinks(cursor)) {
            GOAudioConstants.AudioType audioType = getAudioType(link);
            if (audioType != null) {
                cell.audioUrl = link;
                cell.audioType = audioType;
                break;
            }
        }

        // The player button state starts at 0 for every freshly loaded cell.
        cell.playerButtonStatus = GOAudioConstants.STATUS_STOPPED;

        return cell;
    }

    private ArrayList<String> getAudioLinks(Cursor cursor) {
        ArrayList<String> links = new ArrayList<>(linkColumns.length);
        for (String col : linkColumns) {
            String link = cursor.getString(cursor.getColumnIndex(col));
            if (!TextUtils.isEmpty(link)) {
                // A value like "a|b" yields "b", and parts after the second are dropped. A value
                // with no bar is used whole. Empty or null columns are skipped.
                String[] splitLink = link.split("\\|");
                if (splitLink.length > 1)
                    links.add(splitLink[1]);
                else
                    links.add(splitLink[0]);
            }
        }
        return links;
    }

    /**
     * Gives the corresponding audio type given an audio url
     *
     * @param url The audio url
     * @return The audio type, or null if the url is not a supported audio link
     */
    @Nullable
    private GOAudioConstants.AudioType getAudioType(String url) {
        GOLinkRecognizer.LinkType type = linkRecognizer.getFastAudioLinkType(url);

        switch (type) {
            case SPOTIFY: {
                // Only artist, album, track and playlist Spotify URLs count; other Spotify links
                // give null.
                if (GOSpotify.isArtistUrl(url)
                        || GOSpotify.isAlbumUrl(url)
                        || GOSpotify.isTrackUrl(url)
                        || GOSpotify.isPlaylistUrl(url))
                    return GOAudioConstants.AudioType.AudioTypeSpotify;
                break;
            }

            case DEEZER: {
                if (DeezerUtils.isRadioUrl(url)) {
                    return GOAudioConstants.AudioType.AudioTypeDeezerLive;
                } else if (DeezerUtils.isRadioArtistUrl(url)) {
                    return GOAudioConstants.AudioType.AudioTypeDeezerArtistLive;
                } else {
                    // Any Deezer link that is neither radio nor radio-artist is treated as a
                    // playlist.
                    return GOAudioConstants.AudioType.AudioTypeDeezerPlaylist;
                }
            }

            case SOUNDCLOUD:
                return GOAudioConstants.AudioType.AudioTypeSoundcloud;
        }
        return null;
    }

    /**
     * Checks if a day header is needed before the cell, based on
     * - current state is 'during event'
     * - different date from the previous model
     * - existence of previous model
     *
     * @param cell         The current cell
     * @param previousCell The previous cell, if any
     * @return true if the current cell needs a 'day cell', false if not.
     */
    private boolean isNewDayCell(CellModel cell, @Nullable CellModel previousCell) {
        // A day header is needed only during the event: before the first cell, and whenever the
        // start day differs from the previous cell's. startDate is only filled in the During
        // state, which this check depends on.
        return getState() == Constants.GOSchedulePeriod.During && ((previousCell != null && !previousCell.startDate.equals(cell.startDate)) || previousCell == null);
    }

    /**
     * Check if a festival header is needed in addition to the cell
     * Several conditions:
     * - There was no header added yet
     * - Case of a started show <= 'during event'
     * - Case of a show starting after current time <= 'during event'
     * - Case of a show starting on current time <= 'during event'
     * - Case of the first cell <= 'before event' or 'after event'
     *
     * @param cell         The current cell
     * @param previousCell The previous cell, if any
     *
     * @return true if a festival header is needed
     */
    private boolean isFestivalHeaderNeeded(CellModel cell, @Nullable CellModel previousCell) {
        boolean headerNeeded;

        Constants.GOSchedulePeriod state = getState();
        Date now = new Date();

        switch (state) {
            case During:
                // During the event, the header goes before the first cell that is on air or has
                // not yet started. If every show has finished, the loop adds no header.
                headerNeeded =
                        // except if the header is already added
                        headerPosition == null &&
                                // a show is "on air"
                                (cell.onAir == Constants.GOSchedulePeriod.During.getValue()
                                        // the show starts after the current time
                                        || (cell.startDateTime.after(now))
                                        // the show starts right now
                                        || (cell.startDateTime.equals(now)));
                break;

            case Before:
                headerNeeded =
                        // except if the header is already added
                        headerPosition == null
                                // only before the first cell
                                && previousCell == null;
                break;
            default:
                // After the event, onAir is never During's value, so this reduces to the first
                // cell only.
                headerNeeded = headerPosition == null &&
                        (previousCell == null || cell.onAir == Constants.GOSchedulePeriod.During.getValue());
        }

        return headerNeeded;
    }

    private FestivalHeaderModel createFestivalHeader(int id) {
        FestivalHeaderModel festivalHeader = new FestivalHeaderModel();
        // This gives "discover_header_beforeduring_" or "discover_header_after_" followed by the
        // language code from GOLocaleManager.
        festivalHeader.imageName = formatLocalizedString(getState() == Constants.GOSchedulePeriod.During || getState() == Constants.GOSchedulePeriod.Before ?
                "discover_header_beforeduring_%s" : "discover_header_after_%s");
        festivalHeader.internalId = id;

        return festivalHeader;
    }

    private DailyHeaderModel createDailyHeader(int id, Date startDate) {
        DailyHeaderModel dailyHeader = new DailyHeaderModel();
        dailyHeader.internalId = id;
        dailyHeader.text = GCDateUtils.formatDate(context, GCDateUtils.DateFormat.EEEdMMMM, startDate);

        return dailyHeader;
    }

    private AdModel createAdModel(Ad ad) {
        AdModel adModel = new AdModel();
        adModel.ad = ad;

        return adModel;
    }

    private String formatLocalizedString(final String format) {
        return String.format(Locale.US, format, GOLocaleManager.from(context).getLanguageStringCode());
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        GOSQLiteCursorLoader loader = null;

        // Without an activity, no loader is created and null is returned.
        if (activity != null) {
            loader = createCursorLoader(activity.getBaseContext());
            // onLoadFinished closes the cursor itself.
            loader.setAutocloseOnReset(false);
        }

        return loader;
    }

    /**
     * Uses a cursor as an input to return an list of <code>Model</code>
     *
     * @param loader the loader used
     * @param cursor the cursor for iteration
     */
    @Override
    public void onLoadFinished(Loader<Cursor> loader, final Cursor cursor) {
        // A null or already closed cursor reports a load error instead of an empty list.
        if (cursor != null && !cursor.isClosed()) {
            ArrayList<Model> models = new ArrayList<>();
            CellModel previousCell = null;
            Integer adPushPosition = null;
            // Integer.MAX_VALUE - 1 is the festival header's id, so daily headers start below it.
            int currentIndex = 2;

            // headerPosition is reset for each load; null means no festival header has been placed
            // yet.
            headerPosition = null;

            try {
                while (cursor.moveToNext()) {
                    CellModel cell = createCellModel(cursor);
                    if (isFestivalHeaderNeeded(cell, previousCell)) {
                        // The festival header always uses Integer.MAX_VALUE - 1 as id
                        models.add(createFestivalHeader(Integer.MAX_VALUE - 1));
                        headerPosition = models.size() - 1;
                        // The ad slot is counted from the festival header: header index +
                        // AD_DISCOVER_ROW_INDEX times 1 (wide images) or 2, plus 1. For example, a
                        // header at 0 with an index of 3 and wide images off gives 0 + 6 + 1 = 7.
                        adPushPosition = headerPosition + Ad.AD_DISCOVER_ROW_INDEX *
                                (GOConfigManager.from(context).getBoolean("discover_use_wide_images") ? 1 : 2) + 1;
                        // currentIndex advances after every header, so daily header ids count down
                        // from Integer.MAX_VALUE - 2 one per header.
                        currentIndex++;
                    }

                    // Create and add the daily header if needed, with an id counting down from Integer.MAX_VALUE - 2
                    if (isNewDayCell(cell, previousCell)) {
                        models.add(createDailyHeader(Integer.MAX_VALUE - currentIndex, cell.startDate));
                        currentIndex++;
                    }

                    models.add(cell);

                    previousCell = cell;

                }
            } finally {
                // This runs in the finally block, so the ad is placed and the cursor closed even
                // if building a cell throws. No ad is added when no festival header was placed or
                // no banner exists.
                if (adPushPosition != null && adBanner != null) {
                    // If the list is shorter than expected
                    if (adPushPosition >= models.size() - 1) {
                        models.add(createAdModel(adBanner));
                    }
                    // If the item before the position is a cell, insert the ad at the position
                    else if (adPushPosition - 1 < models.size() && models.get(adPushPosition - 1) instanceof CellModel) {
                        models.add(adPushPosition, createAdModel(adBanner));
                    }
                    // Push latest items to place the ad
                    else {
                        models.add(adPushPosition - 1, createAdModel(adBanner));
                    }
                }
                cursor.close();
            }

            // With no rows, a lone festival header is shown at 0 when discover_header_visible is
            // set. No ad is added then, because adPushPosition stayed null.
            if (models.size() == 0 && GOConfigManager.from(context).getBoolean("discover_header_visible")) {
                headerPosition = 0;
                models.add(createFestivalHeader(Integer.MAX_VALUE - 1));
            }

            if (listener != null)
                listener.discoverCellsLoaded(models, headerPosition);
        } else if (listener != null)
            listener.discoverCellsLoadError();
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

    /**
     * Restarts the discover loader, checking again whether the schedule has ended
     */
    @Override
    public void run() {
        // This clears the cached end-of-schedule flag, so the restarted loader checks the Shows
        // table again.
        scheduleEnded = null;
        activity.getLoaderManager().restartLoader(DiscoverFragment.LOADER_ID, null, this);
    }

    interface DiscoverListener {
        void discoverCellsLoaded(ArrayList<Model> models, @Nullable Integer headerPosition);

        void discoverCellsLoadError();
    }
}
