/*
 * Builds a date picker's day cell in code: a vertical pair of centred texts whose colours and
 * background come from the colour manager and follow the cell's state. setDateInfo fills both
 * texts from one date.
 */
package com.allevan.android.goevent.goframework.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.allevan.android.goevent.gcframework.util.GCDateUtils;
import com.allevan.android.goevent.goframework.manager.GOColorManager;
import com.allevan.android.goevent.goframework.manager.model.DateInfo;

/**
 * A day of the date picker: its short weekday over its day of the month. Marked while selected or
 * pressed, greyed while disabled.
 */
public class GODatePickerCell extends LinearLayout {
    private final TextView weekday;
    private final TextView day;

    public GODatePickerCell(Context context) {
        super(context);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        final GOColorManager colors = GOColorManager.from(context);

        final StateListDrawable background = new StateListDrawable();
        final ColorDrawable marked = new ColorDrawable(colors.getColor("scheduledatecontainer_pressed_background"));
        // Selected and pressed share one drawable; when neither state applies, no entry matches
        // and the background is empty.
        background.addState(new int[]{android.R.attr.state_selected}, marked);
        background.addState(new int[]{android.R.attr.state_pressed}, marked);
        setBackground(background);

        // The disabled entry comes first because entries are matched in order; the empty set then
        // matches every other state.
        final ColorStateList textColor = new ColorStateList(new int[][]{{-android.R.attr.state_enabled}, {}},
                new int[]{colors.getColor("scheduledatecontainer_text_disabled"), colors.getColor("scheduledatecontainer_text")});
        weekday = new TextView(context);
        day = new TextView(context);
        // Only the day number is enlarged; the weekday keeps the default size.
        day.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        for (TextView text : new TextView[]{weekday, day}) {
            text.setTextColor(textColor);
            text.setGravity(Gravity.CENTER);
            // The texts take the cell's pressed and enabled state, so disabling the cell greys
            // both.
            text.setDuplicateParentStateEnabled(true);
            addView(text);
        }
    }

    public void setDateInfo(DateInfo dateInfo) {
        // dateInfo must not be null; both texts format the same date, such as a weekday
        // abbreviation over "7".
        weekday.setText(GCDateUtils.formatDate(getContext(), GCDateUtils.DateFormat.EE, dateInfo.date));
        day.setText(GCDateUtils.formatDate(getContext(), GCDateUtils.DateFormat.d, dateInfo.date));
    }
}
