/*
 * A plain text view used as a list's empty view, whose title setter only sets its text; its one
 * constructor takes layout attributes.
 */
package com.allevan.android.goevent.goframework.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * What a list shows when it has no rows: a title.
 */
public class EmptyView extends TextView {

    public EmptyView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setTitle(String title) {
        setText(title);
    }
}
