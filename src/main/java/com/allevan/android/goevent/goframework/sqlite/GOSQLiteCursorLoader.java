/*
 * Loads one SQLite cursor off the main thread through the AsyncTaskLoader cycle. A constructor
 * fills the query's markers once, either with given text or with a condition and values taken from
 * a ListTagFormatter. loadInBackground then runs the filled query on the provider's database. The
 * loader keeps the last cursor it delivered and hands it over again on restart. It closes
 * replaced, cancelled and reset cursors unless setAutocloseOnReset(false) leaves that to the
 * receiver.
 */
package com.allevan.android.goevent.goframework.sqlite;

import android.content.AsyncTaskLoader;
import android.content.Context;
import android.database.Cursor;

import com.allevan.android.goevent.goframework.tag.ListTagFormatter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Runs one query on the schedule database in the background. The query's ##TAG_FILTER## marker
 * is replaced by a condition (given, or built by a tag formatter) and its ##SORT_ORDER## marker by
 * a sort expression.
 */
public class GOSQLiteCursorLoader extends AsyncTaskLoader<Cursor> {
    private static final String TAG_FILTER = "##TAG_FILTER##";
    private static final String SORT_ORDER = "##SORT_ORDER##";

    private final String query;
    private final String[] selectionArgs;
    private Cursor cursor;
    private boolean autocloseOnReset = true;

    /**
     * @param sortOrder put in place of ##SORT_ORDER##; null leaves the query as it is
     */
    public GOSQLiteCursorLoader(Context context, String query, String sortOrder, String[] selectionArgs) {
        // Passes an empty condition, so ##TAG_FILTER## is simply removed from the query text.
        this(context, query, sortOrder, "", selectionArgs);
    }

    /**
     * @param conditions put in place of ##TAG_FILTER##, with its own WHERE or AND
     */
    public GOSQLiteCursorLoader(Context context, String query, String sortOrder, String conditions, String[] selectionArgs) {
        super(context);
        this.query = fill(query, conditions, sortOrder);
        this.selectionArgs = selectionArgs;
    }

    /**
     * @param tagFormatter writes the condition put in place of ##TAG_FILTER##; none when null
     * @param tagInWhereCondition whether the query already has a WHERE clause, so that the
     *                            condition starts with AND instead of WHERE
     */
    public GOSQLiteCursorLoader(Context context, String query, ListTagFormatter tagFormatter, boolean tagInWhereCondition, String sortOrder, String[] selectionArgs) {
        super(context);
        final StringBuilder condition = new StringBuilder();
        final List<String> args = new ArrayList<>();
        // The caller's values go first and the tag values after them, because '?' values bind by
        // position; the query's own placeholders must therefore come before ##TAG_FILTER##.
        if (selectionArgs != null)
            args.addAll(Arrays.asList(selectionArgs));
        if (tagFormatter != null) {
            tagFormatter.appendRequestExpression(condition);
            // A formatter that writes nothing adds neither a keyword nor values, so an unfiltered
            // list keeps its query except for the removed marker.
            if (condition.length() > 0) {
                condition.insert(0, tagInWhereCondition ? "AND " : "WHERE ");
                args.addAll(Arrays.asList(tagFormatter.getRequestArguments()));
            }
        }
        this.query = fill(query, condition.toString(), sortOrder);
        this.selectionArgs = args.toArray(new String[args.size()]);
    }

    private static String fill(String query, String conditions, String sortOrder) {
        // query must not be null; a null condition removes the marker just as an empty one does.
        String filled = query.replace(TAG_FILTER, conditions != null ? conditions : "");
        if (sortOrder != null)
            filled = filled.replace(SORT_ORDER, sortOrder);
        return filled;
    }

    /**
     * @param autoclose false when the receiver closes the cursors itself
     */
    public void setAutocloseOnReset(boolean autoclose) {
        this.autocloseOnReset = autoclose;
    }

    @Override
    public Cursor loadInBackground() {
        final Cursor result = GOSQLiteProvider.getInstance(getContext()).getDatabase().rawQuery(query, selectionArgs);
        // Fills the cursor window here, off the main thread.
        result.getCount();
        return result;
    }

    @Override
    public void deliverResult(Cursor data) {
        if (isReset()) {
            closeIfOwned(data);
            return;
        }
        // The new cursor is delivered before the old one is closed, so the receiver has switched
        // away before its cursor goes. A cursor delivered again from onStartLoading equals the
        // kept one and is not closed.
        final Cursor old = cursor;
        cursor = data;
        if (isStarted())
            super.deliverResult(data);
        if (old != null && old != data)
            closeIfOwned(old);
    }

    @Override
    protected void onStartLoading() {
        if (cursor != null)
            deliverResult(cursor);
        // Reloads when the content changed since the last load or when nothing is cached yet;
        // otherwise the cached cursor delivered above is all the receiver gets.
        if (takeContentChanged() || cursor == null)
            forceLoad();
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    @Override
    public void onCanceled(Cursor data) {
        // A result that finishes after cancelLoad is never delivered, so it is closed here when
        // owned.
        closeIfOwned(data);
    }

    @Override
    protected void onReset() {
        super.onReset();
        onStopLoading();
        // Stopping first cancels a running load, whose result then goes through onCanceled.
        closeIfOwned(cursor);
        cursor = null;
    }

    private void closeIfOwned(Cursor data) {
        // With autoclose off nothing is closed here, whether the cursor was replaced, cancelled or
        // reset.
        if (autocloseOnReset && data != null && !data.isClosed())
            data.close();
    }
}
