/*
 * Collects a table name and where clauses with their arguments, then passes them to SQLiteDatabase
 * for a query or a delete. table() must be called before query or delete.
 */
package com.allevan.android.goevent.gcframework.util;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Builds the table and the where clause of a query or a delete; each where() is ANDed with the others.
 */
public class GCSelectionBuilder {
    private String table;
    private final StringBuilder selection = new StringBuilder();
    private final List<String> selectionArgs = new ArrayList<>();

    public GCSelectionBuilder table(String table) {
        this.table = table;
        return this;
    }

    public GCSelectionBuilder where(String selection, String... selectionArgs) {
        // An empty clause is skipped together with any arguments passed with it.
        if (TextUtils.isEmpty(selection)) {
            return this;
        }
        if (this.selection.length() > 0) {
            this.selection.append(" AND ");
        }
        // Each clause is bracketed so an OR inside it stays grouped. For example, where("a=? OR
        // b=?", "1", "2") then where("c=?", "3") gives "(a=? OR b=?) AND (c=?)" with arguments 1,
        // 2, 3 in placeholder order.
        this.selection.append('(').append(selection).append(')');
        if (selectionArgs != null) {
            this.selectionArgs.addAll(Arrays.asList(selectionArgs));
        }
        return this;
    }

    private String getSelection() {
        return selection.toString();
    }

    private String[] getSelectionArgs() {
        return selectionArgs.toArray(new String[0]);
    }

    public Cursor query(SQLiteDatabase db, String[] columns, String orderBy) {
        return db.query(table, columns, getSelection(), getSelectionArgs(), null, null, orderBy);
    }

    public int delete(SQLiteDatabase db) {
        return db.delete(table, getSelection(), getSelectionArgs());
    }
}
