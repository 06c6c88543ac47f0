/*
 * Groups an alphabetical list under one-letter headers. The key is the letter itself, so the
 * header text is just that character.
 */
package com.allevan.android.goevent.goframework.list;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.allevan.android.goevent.gcframework.util.GCStringUtils;

/**
 * Sections by the first letter of a text column, upper-cased and without accent. Titles that do
 * not start with a letter from A to Z, and empty titles, go under '#'.
 */
public class AlphaHeaderChecker extends HeaderChecker<Character> {
    private final String column;

    public AlphaHeaderChecker(Cursor cursor, String column) {
        super(cursor);
        this.column = column;
    }

    @Override
    protected Character getKey(Cursor cursor) {
        final String text = cursor.getString(cursor.getColumnIndex(column));
        // Null or empty text goes straight to '#'; otherwise only the first character is examined.
        char letter = TextUtils.isEmpty(text) ? '#' : GCStringUtils.toUpperCaseSansAccent(text.charAt(0));
        // Any character GCStringUtils returns outside 'A' to 'Z', such as a digit or punctuation,
        // becomes '#', so all such titles share one section.
        if (letter < 'A' || letter > 'Z')
            letter = '#';
        return letter;
    }

    @Override
    public StringBuilder computeHeader(Context context, Cursor cursor, StringBuilder builder) {
        // Recomputes the key for the current row, so the header matches what isHeaderNecessary
        // compared.
        return builder.append(getKey(cursor).charValue());
    }
}
