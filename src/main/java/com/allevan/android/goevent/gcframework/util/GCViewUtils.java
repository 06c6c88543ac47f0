package com.allevan.android.goevent.gcframework.util;

import android.graphics.drawable.Drawable;
import android.view.View;

public class GCViewUtils {

    public static void setBackground(View view, Drawable background) {
        view.setBackground(background);
    }
}
