/*
 * Lifts the one-line title and clipped summary of the stock check box row after the preference
 * binds its view.
 */
package com.allevan.android.goevent.modules.base.settings;

import android.content.Context;
import android.preference.CheckBoxPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

/**
 * A check box preference whose title and summary wrap over as many lines as their texts need.
 */
public class MultilineCheckBoxPreference extends CheckBoxPreference {

    public MultilineCheckBoxPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onBindView(View view) {
        // The base binding must run first so the title and summary views hold their texts.
        super.onBindView(view);
        ((TextView) view.findViewById(android.R.id.title)).setSingleLine(false);
        ((TextView) view.findViewById(android.R.id.summary)).setMaxLines(Integer.MAX_VALUE);
    }
}
