/*
 * Shows one Cursor in a list, using GOListViewCells that display each row's Title and Subtitle.
 * Every position maps directly to a cursor row, and every call moves that one shared cursor. The
 * cursor that getItem returns is therefore only valid until the next call that moves it. The
 * adapter never closes or replaces the cursor; getCursor hands it out to whoever owns it.
 */
package com.allevan.android.goevent.goframework.widget.adapter;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.allevan.android.goevent.gcframework.sqlite.GCCursor;
import com.allevan.android.goevent.goframework.widget.GOListViewCell;

/**
 * Shows the rows of a cursor in GOListViewCells: each row's Title and Subtitle columns. The row
 * ids come from the named column, so the cursor needs no '_id' column.
 */
public class GOSimpleCursorAdapter extends BaseAdapter {

    private final Context context;
    private final Cursor cursor;
    private final int idColumn;

    public GOSimpleCursorAdapter(Context context, Cursor cursor, String idColumnName) {
        this.context = context;
        this.cursor = cursor;
        // The id column is looked up once. getColumnIndexOrThrow throws IllegalArgumentException
        // when the name is missing, so a wrong column name fails here and not later while
        // scrolling.
        this.idColumn = cursor.getColumnIndexOrThrow(idColumnName);
    }

    public Cursor getCursor() {
        return cursor;
    }

    @Override
    public int getCount() {
        return cursor.getCount();
    }

    /**
     * @return the cursor, moved to that row
     */
    @Override
    public Object getItem(int position) {
        cursor.moveToPosition(position);
        return cursor;
    }

    @Override
    public long getItemId(int position) {
        // A position the cursor cannot move to gets id 0 instead of throwing.
        return cursor.moveToPosition(position) ? cursor.getLong(idColumn) : 0;
    }

    @Override
    public boolean hasStableIds() {
        // The ids come from a stored column and not from positions, so a row keeps its id when
        // rows move.
        return true;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final GOListViewCell cell = convertView instanceof GOListViewCell ? (GOListViewCell) convertView : new GOListViewCell(context);
        cursor.moveToPosition(position);
        // The header is cleared because a recycled cell may still show one from another adapter.
        cell.setHeader(null);
        cell.setTitle(GCCursor.getString(cursor, "Title"));
        cell.setSubtitle(GCCursor.getString(cursor, "Subtitle"));
        return cell;
    }
}
