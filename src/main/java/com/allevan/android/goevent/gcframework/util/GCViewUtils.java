/*
 * Sizing and background helpers for views, mainly the cell width of horizontally scrolling strips.
 */
package com.allevan.android.goevent.gcframework.util;

import android.graphics.drawable.Drawable;
import android.view.View;

public class GCViewUtils {

    public static void setBackground(View view, Drawable background) {
        view.setBackground(background);
    }

    /**
     * The width of the cells of a horizontal strip: when they all fit at their width, they share
     * the available width; otherwise as many as fit at the width and spacing show, plus half a
     * cell when halfCellHint is set, so that the strip shows it scrolls.
     */
    public static int computeFixedCellWidthForScrollingView(int itemCount, int availableWidth, int cellWidth, int cellSpacing, boolean halfCellHint) {
        if (itemCount <= 0 || availableWidth <= 0) {
            return cellWidth;
        }
        if (itemCount * cellWidth <= availableWidth) {
            return availableWidth / itemCount;
        }
        // For example, 10 cells of 100 with spacing 20 in 400 pixels do not fit. 400 / 120 gives 3
        // whole cells by integer division, the hint adds 0.5, and each cell gets 400 / 3.5 = 114
        // pixels.
        final float visibleCells = Math.max(1, availableWidth / (cellWidth + cellSpacing)) + (halfCellHint ? 0.5f : 0f);
        return (int) (availableWidth / visibleCells);
    }
}
