/*
 * Caps a ScrollView's measured height by rewriting the height spec before ScrollView measures
 * itself.
 */
package com.allevan.android.goevent.modules.base.onboarding.fragments;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * A ScrollView that is never measured taller than its max height, once one is set.
 */
public class MaxHeightScrollView extends ScrollView {

    /**
     * 0, or any value not above 0, means no cap.
     */
    private int maxHeight = 0;

    public MaxHeightScrollView(Context context) {
        super(context);
    }

    public MaxHeightScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setMaxHeight(int maxHeight) {
        this.maxHeight = maxHeight;
        // A new cap only takes effect at the next measure pass.
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Each case becomes an AT_MOST spec, so the view can still be shorter than the cap when
        // its content is short.
        if (maxHeight > 0) {
            int size = MeasureSpec.getSize(heightMeasureSpec);
            // Examples with maxHeight 300: parent EXACTLY 500 gives AT_MOST 300, parent AT_MOST
            // 200 gives AT_MOST 200, UNSPECIFIED gives AT_MOST 300.
            int height = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED ? maxHeight : Math.min(size, maxHeight);
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
