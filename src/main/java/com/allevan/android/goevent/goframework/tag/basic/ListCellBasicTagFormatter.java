/*
 * Picks a list row's tag colour from the comma-separated tag ids in the cursor's Tags column,
 * looking each id up in the tag manager.
 */
package com.allevan.android.goevent.goframework.tag.basic;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.allevan.android.goevent.goframework.manager.GOTagManager;

/**
 * The tag colour of a cell of a list that is not filtered by tag.
 */
public class ListCellBasicTagFormatter {

    /**
     * @return the colour of the first tag of the current row that has one, 0 when none has
     */
    public int getTagColorForCurrentItem(Context context, Cursor cursor) {
        return getTagColor(context, cursor, null);
    }

    /**
     * The Tags column holds the row's tag ids separated by commas. The colour is the preferred
     * tag's when the row carries it, else that of the row's first tag that has one; 0 for none.
     */
    public static int getTagColor(Context context, Cursor cursor, GOTagManager.Tag preferred) {
        final int column = cursor.getColumnIndex("Tags");
        final String tagIds = column >= 0 ? cursor.getString(column) : null;
        // A cursor without a Tags column, or with a null or empty value there, gives 0.
        if (TextUtils.isEmpty(tagIds))
            return 0;

        int color = 0;
        for (String tagId : tagIds.split(",")) {
            final String id = tagId.trim();
            // Pieces that are not all digits after trimming are skipped, so "12, x,5" looks up 12
            // and 5.
            final GOTagManager.Tag tag = id.matches("\\d+") ? GOTagManager.from(context).getTag(Integer.parseInt(id)) : null;
            if (tag == null || tag.getColor() == 0)
                continue;
            // Example: with Tags "4,9", tag 4 red and tag 9 blue, preferring tag 9 returns blue on
            // the second id; with none preferred the loop ends with red. Tags without a colour
            // never count as preferred.
            if (preferred != null && tag.getId() == preferred.getId())
                return tag.getColor();
            if (color == 0)
                color = tag.getColor();
        }
        return color;
    }
}
