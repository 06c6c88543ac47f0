/*
 * Loads rows for a list screen through the activity's LoaderManager and turns each cursor row into
 * a GODatabaseHashMap. Calling run restarts the loader for getLoaderId. onCreateLoader then builds
 * a GOSQLiteCursorLoader from getRequest, the tag formatter and the sort order's SQL expression.
 * onLoadFinished walks the cursor, records a smart index, builds the items, and hands the list
 * first to onDataReady and then to every registered listener. A sort order must be set before
 * loading, because run refuses to start without one and both loader callbacks read it without a
 * check.
 */
package com.allevan.android.goevent.goframework.provider;

import android.app.Activity;
import android.app.LoaderManager;
import android.content.Context;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;

import com.allevan.android.goevent.goframework.list.HeaderChecker;
import com.allevan.android.goevent.goframework.list.SmartIndexFinder;
import com.allevan.android.goevent.goframework.model.GODatabaseHashMap;
import com.allevan.android.goevent.goframework.sqlite.GOSQLiteCursorLoader;
import com.allevan.android.goevent.goframework.tag.ListTagFormatter;
import com.allevan.android.goevent.goframework.util.GOUtils;
import com.allevan.android.goevent.goframework.widget.sort.GOSortOrderView;

import java.util.ArrayList;

public abstract class DataProvider implements LoaderManager.LoaderCallbacks<Cursor>, Runnable {
    private Context context;
    private ListTagFormatter tagFormatter;
    protected Activity activity;
    /**
     * Position reported by the sort order's SmartIndexFinder; a load that finds none leaves the
     * previous value in place, so it starts at 0 and is never reset.
     */
    private int smartIndex;
    private ArrayList<DataProviderListener> listeners;
    private GOSortOrderView.GOSortOrderItem sortOrder;
    /**
     * True from onCreateLoader until onLoadFinished; run reads it to decide whether a loader must
     * be destroyed before restarting.
     */
    private boolean loading = false;

    public DataProvider(Activity activity, DataProviderListener dataProviderListener) {
        this.activity = activity;
        this.context = activity.getBaseContext();
        this.tagFormatter = null;
        this.listeners = new ArrayList<DataProviderListener>();
        setListener(dataProviderListener);
        this.smartIndex = 0;
    }

    public void setListener(DataProviderListener dataProviderListener) {
        // Null and duplicate listeners are ignored, so each listener is told of a load at most
        // once.
        if (dataProviderListener != null && !listeners.contains(dataProviderListener))
            listeners.add(dataProviderListener);
    }

    public void removeListener(DataProviderListener dataProviderListener) {
        if (dataProviderListener != null && listeners.contains(dataProviderListener))
            listeners.remove(dataProviderListener);
    }

    /**
     * Set the sortOrder used to load items
     *
     * @param sortOrder see class GOSortOrderItem
     */
    public void setSortOrder(GOSortOrderView.GOSortOrderItem sortOrder) {
        this.sortOrder = sortOrder;
    }

    public GOSortOrderView.GOSortOrderItem getSortOrder() {
        return sortOrder;
    }

    /**
     * Apply a tag formatter
     *
     * @param tagFormatter see class ListTagFormatter
     */
    public void setTagFormatter(ListTagFormatter tagFormatter) {
        this.tagFormatter = tagFormatter;
    }

    /**
     * Get the smart index after data loaded
     * @return smart index or 0 if not computed
     */
    public int getSmartIndex() {
        return smartIndex;
    }

    protected boolean getTagFormatterInWhereCondition() {
        return false;
    }

    //Creates the cursor loader for the request
    @Override
    public Loader onCreateLoader(int id, Bundle args) {
        // getSortOrder() must not be null here, since its mSqlSortExpression is read directly.
        GOSQLiteCursorLoader loader = new GOSQLiteCursorLoader(
                context,
                getRequest(),
                tagFormatter,
                getTagFormatterInWhereCondition(),
                getSortOrder().mSqlSortExpression,
                null);
        loading = true;
        return loader;
    }

    //Build a hashmap with database data
    private GODatabaseHashMap buildItem(Cursor cursor) {
        int objectType;

        // getColumnIndex yields -1 when the cursor has no ObjectType column.
        int objectTypeColumn = cursor.getColumnIndex("ObjectType");

        //By default : If the object type is prefined in the instance.
        int predefinedObjectType = getDefaultObjectType();
        // A non-negative default wins over the database. A negative one defers to the ObjectType
        // column, and stays as the type when that column is absent. Example: default -1 with
        // column value 3 gives 3, and without the column gives -1.
        if (predefinedObjectType < 0) {
            //Try to read the object type from the database.
            if (objectTypeColumn >=0)
                objectType = cursor.getInt(objectTypeColumn);
            else
                objectType = predefinedObjectType;
        }
        else {
            objectType = predefinedObjectType;
        }

        GODatabaseHashMap item = new GODatabaseHashMap(objectType);

        // Every column is copied as a string keyed by its column name, whatever its SQL type.
        for (int i = 0; i < cursor.getColumnCount(); i++) {
            item.put(cursor.getColumnName(i), cursor.getString(i));
        }
        if (tagFormatter != null)
            item.setTagColor(tagFormatter.getTagColorForCurrentItem(context, cursor));

        if (getSortOrder() != null) {
            HeaderChecker headerChecker;
            // A header is stored only when the sort order supplies a checker and that checker says
            // one is needed; computeHeader fills a fresh StringBuilder.
            if ((headerChecker = getSortOrder().getHeaderChecker(cursor)) != null && headerChecker.isHeaderNecessary()) {
                item.setHeader(headerChecker.computeHeader(context, cursor, new StringBuilder()).toString());
            }
        }

        return item;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor cursor) {
        loading = false;
        // A null or closed cursor skips onDataReady and only sends onDataLoadedWithError to the
        // listeners.
        if (cursor != null && !cursor.isClosed()) {
            // The asynchronous load is complete and the data is now available for use
            cursor.moveToPosition(-1);
            SmartIndexFinder smartIndexFinder = getSortOrder().getSmartIndexFinder(cursor);
            // EMPTY and NOT_FOUND keep the earlier smartIndex rather than storing those markers.
            if (smartIndexFinder != null && smartIndexFinder.getPreferredPosition() != SmartIndexFinder.EMPTY && smartIndexFinder.getPreferredPosition() != SmartIndexFinder.NOT_FOUND)
                smartIndex = smartIndexFinder.getPreferredPosition();

            ArrayList<GOUtils.BaseType> data = new ArrayList<>();
            while (cursor.moveToNext())
                data.add(buildItem(cursor));
            // Subclasses see the list before any listener does, and they receive the same list
            // instance.
            onDataReady(data);
            for (DataProviderListener dataProviderListener : listeners)
                dataProviderListener.onDataLoaded(data);
        }
        else {
            for(DataProviderListener dataProviderListener : listeners)
                dataProviderListener.onDataLoadedWithError();
        }
    }

    /**
     * Hook for subclasses; the default does nothing.
     */
    public void onDataReady(ArrayList<GOUtils.BaseType> data) {};

    @Override
    public void onLoaderReset(Loader loader) {

    }

    @Override
    public void run() {
        // Without an activity or a sort order, no load is started and listeners hear nothing.
        if (loaderInfoIsValid()) {
            // A load still in flight is destroyed first, so restartLoader builds a fresh loader
            // through onCreateLoader with the current request and sort order.
            if (loading)
                activity.getLoaderManager().destroyLoader(getLoaderId());
            activity.getLoaderManager().restartLoader(getLoaderId(), null, this);
        }
    }

    protected boolean loaderInfoIsValid() {
        return (activity == null || getSortOrder() == null) ? false : true;
    }

    /**
     * A negative value means the type is read per row from the ObjectType column.
     */
    public abstract int getDefaultObjectType();
    public abstract int getLoaderId();
    public abstract String getRequest();

    //Listener informed when data has been loaded
    public interface DataProviderListener {
        public void onDataLoaded(ArrayList<GOUtils.BaseType> data);
        public void onDataLoadedWithError();
    }
}
