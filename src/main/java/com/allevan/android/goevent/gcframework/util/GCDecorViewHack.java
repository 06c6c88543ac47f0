/*
 * Looks up the platform's own dimension resources by name to get the status bar and navigation bar
 * heights in pixels.
 */
package com.allevan.android.goevent.gcframework.util;

import android.content.Context;
import android.content.res.Resources;

/**
 * Sizes of the system bars, for views added over the whole window (the decor view).
 */
public class GCDecorViewHack {

    public static int getStatusBarHeight(Context context) {
        return getSystemDimension(context, "status_bar_height");
    }

    public static int getNavigationBarHeight(Context context) {
        return getSystemDimension(context, "navigation_bar_height");
    }

    private static int getSystemDimension(Context context, String name) {
        Resources resources = context.getResources();
        int id = resources.getIdentifier(name, "dimen", "android");
        // getIdentifier gives 0 when the platform has no such resource, so a missing bar size
        // reads as 0 pixels.
        return id > 0 ? resources.getDimensionPixelSize(id) : 0;
    }
}
