/*
 * Builds the SQL conditions that filter a schedule list by tag and loads the tags the user can
 * pick. Two queries share the same subclass hooks. One is the list query, whose condition
 * appendRequestExpression writes and whose values getRequestArguments supplies. The other is the
 * tag-list query that initialize runs on a background thread. appendObjectConditions narrows the
 * objects of both, appendTagConditions narrows the tags offered, and the picked tag adds one more
 * IN condition to the list only.
 */
package com.allevan.android.goevent.goframework.tag;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;

import com.allevan.android.goevent.Requests;
import com.allevan.android.goevent.goframework.manager.GOTagManager;
import com.allevan.android.goevent.goframework.manager.GOTextManager;
import com.allevan.android.goevent.goframework.sqlite.GOSQLiteProvider;
import com.allevan.android.goevent.goframework.tag.basic.ListCellBasicTagFormatter;
import com.allevan.android.goevent.goframework.util.GOUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The tag filter of a schedule list: the tags its objects carry, which the user may pick from,
 * and the tag picked (mCurrentTag, null for none). The object type (GOUtils.BaseType) names the
 * tables: Artists and ArtistsTags for ARTIST, and so on. Subclasses narrow the objects and the tags
 * offered.
 */
public abstract class AbstractScheduleTagFormatter implements ListTagFormatter {

    /**
     * Told when the formatter has loaded the tags it offers.
     */
    public interface OnTagFormatterListener {
        void onTagFormatterInitialized(AbstractScheduleTagFormatter formatter);
    }

    protected final Context context;
    protected final int scheduleType;
    private final int titleTextId;
    private final OnTagFormatterListener listener;
    /**
     * Read by every build of the list condition; changing it between appendRequestExpression and
     * getRequestArguments makes the text and the values disagree.
     */
    protected GOTagManager.Tag mCurrentTag;
    private List<GOTagManager.Tag> tags;

    public AbstractScheduleTagFormatter(Context context, OnTagFormatterListener listener, int scheduleType, int titleTextId) {
        // Keeps the application context rather than the given one, since the background load holds
        // it beyond this call.
        this.context = context.getApplicationContext();
        this.listener = listener;
        this.scheduleType = scheduleType;
        this.titleTextId = titleTextId;
    }

    public GOTagManager.Tag getCurrentTag() {
        return mCurrentTag;
    }

    public void setCurrentTag(GOTagManager.Tag currentTag) {
        this.mCurrentTag = currentTag;
    }

    public String getTitle() {
        return GOTextManager.from(context).getString(titleTextId);
    }

    /**
     * @return the tags the user may pick from, null until loaded
     */
    public List<GOTagManager.Tag> getTags() {
        return tags;
    }

    /**
     * Loads the tags offered in the background, then tells the listener on the main thread.
     */
    public void initialize() {
        // tags is set on the main thread in onPostExecute, so getTags stays null until the first
        // load ends.
        new AsyncTask<Void, Void, List<GOTagManager.Tag>>() {
            @Override
            protected List<GOTagManager.Tag> doInBackground(Void... params) {
                return loadTags();
            }

            @Override
            protected void onPostExecute(List<GOTagManager.Tag> result) {
                tags = result;
                if (listener != null)
                    listener.onTagFormatterInitialized(AbstractScheduleTagFormatter.this);
            }
        }.execute();
    }

    private List<GOTagManager.Tag> loadTags() {
        // The texts come from the public appenders, which subclasses may extend; the values from
        // the conditions they are built on.
        final StringBuilder first = new StringBuilder();
        appendTagListRequestFirstExpression(first);
        final List<String> args = new ArrayList<>();
        appendObjectConditions(getObjectTagsTable() + ".object_id", new StringBuilder(), args);
        // WHERE is added only for a non-empty condition, so a formatter with no object conditions
        // leaves the first placeholder empty.
        if (first.length() > 0)
            first.insert(0, "WHERE ");
        final StringBuilder second = new StringBuilder();
        appendTagConditions(second, args);

        final List<GOTagManager.Tag> result = new ArrayList<>();
        // Example: a ListRestrictedTagFormatter for ARTIST with restrictedIds {3, 5} gives the
        // first text "WHERE ArtistsTags.object_id IN (SELECT object_id FROM ArtistsTags WHERE
        // tag_id IN (?, ?))" and the second " AND ArtistsTags.tag_id IN (?, ?)". args is then 3,
        // 5, 3, 5, in the order the two texts use them.
        final Cursor cursor = GOSQLiteProvider.getInstance(context).getDatabase().rawQuery(
                String.format(getTagListRequest(), first, second), args.toArray(new String[args.size()]));
        while (cursor.moveToNext()) {
            // Column 0 holds a tag id; ids the tag manager does not know are dropped.
            final GOTagManager.Tag tag = GOTagManager.from(context).getTag(cursor.getInt(0));
            if (tag != null)
                result.add(tag);
        }
        cursor.close();
        return result;
    }

    @Override
    public void appendRequestExpression(StringBuilder request) {
        // The values built alongside are dropped; getRequestArguments builds the same expression
        // again to get them, so both agree on order.
        appendExpression(request, new ArrayList<String>());
    }

    @Override
    public String[] getRequestArguments() {
        final List<String> args = new ArrayList<>();
        appendExpression(new StringBuilder(), args);
        return args.toArray(new String[args.size()]);
    }

    private void appendExpression(StringBuilder request, List<String> args) {
        appendRequestExpression(getObjectTable() + "._id", request, args);
    }

    /**
     * Appends the list's bare condition on another query's id column of the objects, with its
     * values.
     */
    public void appendRequestExpression(String idColumn, StringBuilder request, List<String> args) {
        appendObjectConditions(idColumn, request, args);
        // The picked tag narrows only the list; the tag-list query never reads it, so every tag
        // stays offered.
        if (mCurrentTag != null) {
            // request.length() counts text the caller already wrote, so a non-empty builder also
            // gets AND before the tag condition.
            if (request.length() > 0)
                request.append(" AND ");
            appendTaggedWith(idColumn, new int[]{mCurrentTag.getId()}, request, args);
        }
    }

    /**
     * Appends the tag-list query's first condition, on its objects (its %1$s, without WHERE).
     */
    public void appendTagListRequestFirstExpression(StringBuilder request) {
        appendObjectConditions(getObjectTagsTable() + ".object_id", request, new ArrayList<String>());
    }

    /**
     * Appends the conditions on the objects listed, on their id column, with their values.
     */
    protected void appendObjectConditions(String idColumn, StringBuilder request, List<String> args) {
    }

    /**
     * Appends the conditions on the tags offered, each starting with AND, with their values.
     */
    protected void appendTagConditions(StringBuilder request, List<String> args) {
    }

    /**
     * Appends "idColumn IN (the objects that carry one of the tags)", with the tag ids.
     */
    protected void appendTaggedWith(String idColumn, int[] tagIds, StringBuilder request, List<String> args) {
        // Example for EVENT with ids {7} and the list's id column: "Events._id IN (SELECT
        // object_id FROM EventsTags WHERE tag_id IN (?))" with the value 7.
        request.append(idColumn).append(" IN (SELECT object_id FROM ").append(getObjectTagsTable()).append(" WHERE tag_id ");
        appendIdList(tagIds, request, args);
        request.append(")");
    }

    /**
     * Appends " AND <tags table>.tag_id [NOT] IN (the ids)" for the tag-list query, with the ids.
     */
    protected void appendTagIdCondition(boolean excluded, int[] tagIds, StringBuilder request, List<String> args) {
        // The text starts with its own AND, as appendTagConditions requires.
        request.append(" AND ").append(getObjectTagsTable()).append(excluded ? ".tag_id NOT " : ".tag_id ");
        appendIdList(tagIds, request, args);
    }

    /**
     * Appends "IN (?, ?)" for the ids, with their values.
     */
    protected static void appendIdList(int[] ids, StringBuilder request, List<String> args) {
        // An empty array writes "IN ()" with no values; the callers shown pass either arrays
        // checked by hasIds or a single id.
        request.append("IN (");
        for (int i = 0; i < ids.length; i++) {
            // Example: ids {4, 9} write "IN (?, ?)" and add "4" and "9".
            request.append(i == 0 ? "?" : ", ?");
            args.add(String.valueOf(ids[i]));
        }
        request.append(")");
    }

    protected static boolean hasIds(int[] ids) {
        return ids != null && ids.length > 0;
    }

    /**
     * @return the table (or view) of the lists' queries whose _id is the object's id
     */
    protected String getObjectTable() {
        // Any type other than EVENT, SHOW or ARTIST falls to venues, here and in the two switches
        // below.
        switch (scheduleType) {
            case GOUtils.BaseType.EVENT: return "Events";
            case GOUtils.BaseType.SHOW: return "ShowsExtended";
            case GOUtils.BaseType.ARTIST: return "Artists";
            default: return "Venues";
        }
    }

    protected String getObjectTagsTable() {
        switch (scheduleType) {
            case GOUtils.BaseType.EVENT: return "EventsTags";
            case GOUtils.BaseType.SHOW: return "ShowsTags";
            case GOUtils.BaseType.ARTIST: return "ArtistsTags";
            default: return "VenuesTags";
        }
    }

    /**
     * The chosen request is a format string that takes the first condition and then the tag
     * conditions as format arguments.
     */
    private String getTagListRequest() {
        switch (scheduleType) {
            case GOUtils.BaseType.EVENT: return Requests.EVENTS_TAGS_LIST;
            case GOUtils.BaseType.SHOW: return Requests.SHOWS_TAGS_LIST;
            case GOUtils.BaseType.ARTIST: return Requests.ARTISTS_TAGS_LIST;
            default: return Requests.VENUES_TAGS_LIST;
        }
    }

    /**
     * The colour is the picked tag's when the row carries it, else that of the row's first tag
     * that has one.
     */
    @Override
    public int getTagColorForCurrentItem(Context context, Cursor cursor) {
        return ListCellBasicTagFormatter.getTagColor(context, cursor, mCurrentTag);
    }
}
