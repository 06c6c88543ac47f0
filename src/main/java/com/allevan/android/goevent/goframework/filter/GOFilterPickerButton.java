/*
 * Builds a filter-bar button in code: a centred single-line label with 10dp padding. Its text
 * colour and its normal and pressed background colours are looked up in GOColorManager by the keys
 * given.
 */
package com.allevan.android.goevent.goframework.filter;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.allevan.android.goevent.goframework.manager.GOColorManager;

/**
 * A button of a filter bar, which shares the bar's width with the other buttons; it shows the
 * filter's current choice.
 */
public class GOFilterPickerButton extends TextView {

    public GOFilterPickerButton(Context context, String textColorKey, String backgroundColorKey, String backgroundPressedColorKey) {
        super(context);
        final GOColorManager colors = GOColorManager.from(context);
        // 10dp converted to pixels for the screen density, used on all four sides.
        final int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
        setPadding(padding, padding, padding, padding);
        setGravity(Gravity.CENTER);
        setSingleLine();
        setTextColor(colors.getColor(textColorKey));
        setBackground(colors.getStateListColorDrawable(backgroundColorKey, backgroundPressedColorKey));
        // Width 0 with weight 1 splits a horizontal LinearLayout equally: three buttons each take
        // a third of the width whatever their text. Other parents ignore these parameters.
        setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
    }
}
