/*
 * Sets grid column spans for the discover list by asking the adapter for each position's view
 * type. Headers and ads fill a whole row, and content cells take one column each.
 */
package com.allevan.android.goevent.modules.base.discover;

import android.support.v7.widget.GridLayoutManager;

import com.allevan.android.goevent.goframework.util.GOUtils;

public class DiscoverBaseSpanSizeLookup extends GridLayoutManager.SpanSizeLookup {

    private DiscoverAdapter adapter;
    private int columnCount;

    public DiscoverBaseSpanSizeLookup(DiscoverAdapter adapter, int columnCount) {
        this.adapter = adapter;
        this.columnCount = columnCount;
    }

    @Override
    public int getSpanSize(int position) {
        // The type comes from the adapter's current model list, so this must agree with the data
        // bound at that position.
        final int type = adapter.getItemViewType(position);

        // headers and ads (type 8) span the full width
        if (type == DiscoverAdapter.FESTIVAL_HEADER_TYPE
                || type == DiscoverAdapter.DAILY_HEADER_TYPE
                || type == GOUtils.BaseType.AD) {
            return columnCount;
        } else if (type == DiscoverAdapter.CELL_TYPE) {
            // A content cell takes a single column.
            return 1;
        } else {
            // Types not listed here get a span of zero.
            return 0;
        }
    }
}
