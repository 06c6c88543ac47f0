/*
 * Derives the pressed colour from the single colour through GOColorManager.getAutoPressedColor and
 * passes both to AutoColorDrawable. Its protected constructor also uses the normal colour for the
 * disabled state.
 */
package com.allevan.android.goevent.gcframework.drawable;

import android.content.Context;

import com.allevan.android.goevent.goframework.manager.GOColorManager;

/**
 * An AutoColorDrawable with one colour key: pressed, the colour shows at half its opacity.
 */
public class AutoColorDrawableAutoPressed extends AutoColorDrawable {

    public AutoColorDrawableAutoPressed(Context context, String drawableName, String colorKey) {
        this(context, drawableName, GOColorManager.from(context).getColor(colorKey));
    }

    private AutoColorDrawableAutoPressed(Context context, String drawableName, int color) {
        super(context, drawableName, color, GOColorManager.getAutoPressedColor(color));
    }
}
