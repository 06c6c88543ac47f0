/*
 * Builds the detail screen of one object from the local SQLite database. onCreateView stores the
 * id and type arguments, runs the type's general query, and fills the header cell, photo,
 * description and link rows from its first row. It then adds the related lists through addRows,
 * each under its localized header. A tap on a list row calls openDetail with the row's target type
 * and id. openDetail pushes a fragment in MainMobileActivity and starts a new activity in any
 * other host.
 */
package com.allevan.android.goevent.modules.base.detail;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.allevan.android.goevent.R;
import com.allevan.android.goevent.Requests;
import com.allevan.android.goevent.derivation.Config_Android;
import com.allevan.android.goevent.derivation.Constants;
import com.allevan.android.goevent.derivation.DetailViewConfiguration;
import com.allevan.android.goevent.gcframework.sqlite.GCCursor;
import com.allevan.android.goevent.gcframework.sqlite.GCSQLiteUtils;
import com.allevan.android.goevent.gcframework.util.GCDateUtils;
import com.allevan.android.goevent.gcframework.util.GCToastUtils;
import com.allevan.android.goevent.gcframework.widget.item.LinkItem;
import com.allevan.android.goevent.goframework.GODetailsIntent;
import com.allevan.android.goevent.goframework.GOFragment;
import com.allevan.android.goevent.goframework.manager.GOImageManager;
import com.allevan.android.goevent.goframework.manager.GOTextManager;
import com.allevan.android.goevent.goframework.sqlite.GOSQLiteProvider;
import com.allevan.android.goevent.goframework.util.GOHtmlContentWebClient;
import com.allevan.android.goevent.goframework.util.GOLinkRecognizer;
import com.allevan.android.goevent.goframework.util.GOUtils;
import com.allevan.android.goevent.goframework.widget.GOListViewCell;
import com.allevan.android.goevent.goframework.widget.GOListViewCellFavorite;
import com.allevan.android.goevent.root.mobile.MainMobileActivity;

import java.util.Locale;

/**
 * Shows an event, an artist or a venue (GOUtils.BaseType) by its GOEVENT_ID and GOEVENT_TYPE
 * arguments: photo, title, subtitle, a favourite star, the description, the links, then the
 * object's shows, its performers (event) or its events (artist). A tap on such a row opens the
 * detail of its venue, performer or event, or for a venue's show of its artist or event.
 */
public class DetailFragment extends GOFragment implements GOListViewCellFavorite.FavoriteCellListener {

    /**
     * Set in onCreateView before any query runs; showGeneral and addRows read them afterwards.
     */
    private int objectId;
    private int objectType;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        objectId = getArguments().getInt(GODetailsIntent.EXTRA_ID);
        objectType = getArguments().getInt(GODetailsIntent.EXTRA_TYPE);
        final View root = inflater.inflate(R.layout.detail, container, false);
        final LinearLayout rows = (LinearLayout) root.findViewById(R.id.detail_rows);
        final SQLiteDatabase database = GOSQLiteProvider.getInstance(getActivity()).getDatabase();

        // Any type other than artist or event runs the venue query.
        final String general = objectType == GOUtils.BaseType.ARTIST ? Requests.ARTIST_COMPLEX_GENERAL
                : objectType == GOUtils.BaseType.EVENT ? Requests.EVENT_COMPLEX_GENERAL : Requests.VENUE_COMPLEX_GENERAL;
        // Locale.US keeps the id in ASCII digits whatever the device locale, so the SQL text stays
        // valid.
        final Cursor cursor = GCSQLiteUtils.rawQuery(database, String.format(Locale.US, general, objectId));
        if (cursor != null) {
            // With no matching row, the header, photo, description and links keep their layout
            // state, but the related lists below are still added.
            if (cursor.moveToFirst()) {
                showGeneral(root, cursor);
                showLinks(rows, cursor);
            }
            cursor.close();
        }

        // Schedules read the "Show" date columns, while an event's performers use the plain ones
        // (empty prefix). A type matching none of the three adds no list.
        if (objectType == GOUtils.BaseType.ARTIST) {
            addRows(rows, database, Requests.ARTIST_COMPLEX_SCHEDULE, 100301, GOUtils.BaseType.VENUE, "VenueId", "VenueTitle", "VenueSubtitle", "Show");
            addRows(rows, database, Requests.ARTIST_COMPLEX_EVENTS, 100203, GOUtils.BaseType.EVENT, "Id", "Title", "VenueTitle", "Show");
        } else if (objectType == GOUtils.BaseType.EVENT) {
            addRows(rows, database, Requests.EVENT_COMPLEX_SCHEDULE, 100301, GOUtils.BaseType.VENUE, "VenueId", "VenueTitle", "VenueSubtitle", "Show");
            addRows(rows, database, Requests.EVENT_COMPLEX_PERFORMERS, 100302, GOUtils.BaseType.ARTIST, "Id", "Title", "Subtitle", "");
        } else if (objectType == GOUtils.BaseType.VENUE) {
            // The tag filter placeholder is removed so the whole schedule is listed; a targetType
            // of -1 makes each row open the object named by its own ObjectType column.
            addRows(rows, database, Requests.VENUE_SCHEDULE.replace("##TAG_FILTER##", ""), 100301, -1, "ObjectId", "Title", "Subtitle", "Show");
        }
        return root;
    }

    private void showGeneral(View root, Cursor cursor) {
        final String title = GCCursor.getString(cursor, "Title");
        final GOListViewCell header;
        // The favourite star appears only for artists and events, and only in the artist/event
        // favourite mode; this fragment receives its onFavoriteAdded.
        if (objectType != GOUtils.BaseType.VENUE && Config_Android.Features.Favorite.MODE == Constants.FavoriteMode.ArtistEvent) {
            header = new GOListViewCellFavorite(getActivity(), this);
            ((GOListViewCellFavorite) header).setObjectInfo(title, objectId, objectType);
        } else {
            header = new GOListViewCell(getActivity());
        }
        addRow((ViewGroup) root.findViewById(R.id.detail_header), header, null, title, GCCursor.getString(cursor, "Subtitle"), null);

        final String photoSuffix = GCCursor.getString(cursor, "PhotoSuffix");
        final ImageView photo = (ImageView) root.findViewById(R.id.detail_photo);
        photo.setVisibility(TextUtils.isEmpty(photoSuffix) ? View.GONE : View.VISIBLE);
        GOImageManager.from(getActivity()).setDetailViewImage(photo, objectType, objectId, photoSuffix);

        final String description = GCCursor.getString(cursor, "Description");
        final WebView descriptionView = (WebView) root.findViewById(R.id.detail_description);
        if (TextUtils.isEmpty(description)) {
            descriptionView.setVisibility(View.GONE);
        } else {
            descriptionView.setWebViewClient(new GOHtmlContentWebClient());
            descriptionView.loadDataWithBaseURL(null, description, "text/html", "utf-8", null);
        }
    }

    /**
     * Lists Link1..Link6, each "label|url" or a bare url that is its own label.
     */
    private void showLinks(LinearLayout rows, Cursor cursor) {
        final GOLinkRecognizer recognizer = new GOLinkRecognizer();
        String header = GOTextManager.from(getActivity()).getString(100300);
        for (int i = 1; i <= 6; i++) {
            final String link = GCCursor.getString(cursor, "Link" + i);
            if (TextUtils.isEmpty(link))
                continue;
            // Without a bar, indexOf gives -1, so substring(0) keeps the whole link as url and as
            // label; e.g. "Site|x" gives bar 4, url "x" and label "Site".
            final int bar = link.indexOf('|');
            final String url = link.substring(bar + 1);
            final LinkItem item = (LinkItem) GOLinkRecognizer.getItem(getActivity(), recognizer.getLinkType(url), url, "", bar >= 0 ? link.substring(0, bar) : url);
            // An unrecognised link yields no item and is skipped, and the header then moves to the
            // next link that shows.
            if (item == null)
                continue;
            addRow(rows, new GOListViewCell(getActivity()), header, item.text, null, null).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        startActivity(((GOLinkRecognizer.LinkHolder) item.getTag()).intent);
                    } catch (ActivityNotFoundException e) {
                        // No app can open the link, so a short toast shows instead.
                        GCToastUtils.showShortToast(getActivity(), GOTextManager.from(getActivity()).getString(112), "ERROR_DEFAULT");
                    }
                }
            });
            // Only the first shown link carries the group header.
            header = null;
        }
    }

    /**
     * Lists the rows of a query on this object under a header; a tap on a row opens the detail
     * of the object of targetType (when negative, of the row's ObjectType) whose id is in idColumn.
     * The row's dates are the columns &lt;datePrefix&gt;DateStart, TimeStart, DateEnd and TimeEnd.
     */
    private void addRows(LinearLayout rows, SQLiteDatabase database, String sql, int headerId, final int targetType, String idColumn,
                         String titleColumn, String subtitleColumn, String datePrefix) {
        // The query gets both objectId and objectType; String.format ignores the extra argument
        // when a query uses only the first.
        final Cursor cursor = GCSQLiteUtils.rawQuery(database, String.format(Locale.US, sql, objectId, objectType));
        if (cursor == null)
            return;
        String header = GOTextManager.from(getActivity()).getString(headerId);
        // id and type are copied into final locals per row so each click listener keeps its own
        // row's values after the cursor moves on.
        while (cursor.moveToNext()) {
            final int id = GCCursor.getInt(cursor, idColumn);
            final int type = targetType < 0 ? GCCursor.getInt(cursor, "ObjectType") : targetType;
            // e.g. datePrefix "Show" reads ShowDateStart, ShowTimeStart, ShowDateEnd and
            // ShowTimeEnd, and an empty prefix reads DateStart through TimeEnd.
            final String dates = GCDateUtils.formatWith(getActivity(),
                    GCCursor.getDate(cursor, datePrefix + "DateStart"), GCCursor.getTime(cursor, datePrefix + "TimeStart"),
                    GCCursor.getDate(cursor, datePrefix + "DateEnd"), GCCursor.getTime(cursor, datePrefix + "TimeEnd"));
            addRow(rows, new GOListViewCell(getActivity()), header, GCCursor.getString(cursor, titleColumn), GCCursor.getString(cursor, subtitleColumn), dates)
                    .setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            openDetail(type, id);
                        }
                    });
            // The header appears on the first row only, so a query with no rows shows no header at
            // all.
            header = null;
        }
        cursor.close();
    }

    /**
     * Sets every text of the cell, null ones included, adds the cell to parent and returns it so
     * the caller can chain a click listener.
     */
    private static GOListViewCell addRow(ViewGroup parent, GOListViewCell cell, String header, String title, String subtitle, String subtitle2) {
        cell.setHeader(header);
        cell.setTitle(title);
        cell.setSubtitle(subtitle);
        cell.setSubtitle2(subtitle2);
        parent.addView(cell);
        return cell;
    }

    /**
     * Shows the detail over this one in the main activity, else in a new modal host.
     */
    private void openDetail(int type, int id) {
        if (getActivity() instanceof MainMobileActivity) {
            ((MainMobileActivity) getActivity()).pushFragment(this, DetailViewConfiguration.getDetailClassForType(type), GODetailsIntent.createArgs(type, id));
        } else {
            startActivity(GODetailsIntent.createIntent(getActivity(), type, id));
        }
    }

    @Override
    public void onFavoriteAdded() {
        // Only the main activity is told of the new favourite; in any other host the event is
        // dropped.
        if (getActivity() instanceof MainMobileActivity)
            ((MainMobileActivity) getActivity()).onFavoriteToggledOn();
    }
}
