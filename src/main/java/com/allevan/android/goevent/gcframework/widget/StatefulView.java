/*
 * A vertical, centred column holding a spinner, a loading text and an error title. setState shows
 * either the first two or only the last one. The constructor builds the three children and starts
 * in the loading state. The two texts are set separately and keep whatever was set last, whichever
 * state is showing.
 */
package com.allevan.android.goevent.gcframework.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * Stands in for a list that has nothing to show: either a spinner with a loading text, or an
 * error title.
 */
public class StatefulView extends LinearLayout {
    public static final int STATE_ERROR = 668;
    public static final int STATE_LOADING = 669;

    private final ProgressBar progress;
    private final TextView loadingText;
    private final TextView errorTitle;

    public StatefulView(Context context) {
        this(context, null);
    }

    public StatefulView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        progress = new ProgressBar(context);
        loadingText = new TextView(context);
        errorTitle = new TextView(context);
        loadingText.setGravity(Gravity.CENTER);
        errorTitle.setGravity(Gravity.CENTER);
        addView(progress);
        addView(loadingText);
        addView(errorTitle);
        // Starts in the loading state, so a view shown before any data arrives has the spinner and
        // no error title.
        setState(STATE_LOADING);
    }

    public void setErrorTitle(String title) {
        errorTitle.setText(title);
    }

    public void setLoadingText(String text) {
        loadingText.setText(text);
    }

    /**
     * @param state STATE_LOADING or STATE_ERROR
     */
    public void setState(int state) {
        // Any value other than STATE_LOADING shows the error title: setState(0) hides the spinner
        // and the loading text just as STATE_ERROR does.
        final boolean loading = state == STATE_LOADING;
        progress.setVisibility(loading ? VISIBLE : GONE);
        loadingText.setVisibility(loading ? VISIBLE : GONE);
        errorTitle.setVisibility(loading ? GONE : VISIBLE);
    }
}
