/*
 * Builds a vertical layout of a small arrow above a content frame, both in the popup background
 * colour. The arrow is a square turned 45 degrees whose lower half sits under the content frame,
 * so only its point shows. Subclasses fill the frame with setContentFragment and may override
 * onShow and onHide.
 */
package com.allevan.android.goevent.gcframework.widget;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.allevan.android.goevent.R;

/**
 * A popup shown by GCPopupDisplayHelper under a menu-bar button: an arrow that points at the
 * button, over a content frame that holds the popup's fragment. The content frame has a fixed id
 * so that a restored fragment finds it again.
 */
public abstract class GCPopupView extends LinearLayout {

    private final View arrow;
    private final FrameLayout content;

    public GCPopupView(Context context, int contentId) {
        super(context);
        setOrientation(VERTICAL);
        setVisibility(GONE);
        // The popup takes the touches on it, so they do not reach the screen below.
        setClickable(true);

        int arrowSize = getResources().getDimensionPixelSize(R.dimen.popup_arrow_size);
        arrow = new View(context);
        arrow.setBackgroundColor(getResources().getColor(R.color.popup_background));
        arrow.setRotation(45);
        LayoutParams arrowParams = new LayoutParams(arrowSize, arrowSize);
        // The negative margin pulls the content up by half the arrow's size, and the content,
        // added later, draws over that half.
        arrowParams.bottomMargin = -arrowSize / 2;
        addView(arrow, arrowParams);

        content = new FrameLayout(context);
        content.setId(contentId);
        content.setBackgroundColor(getResources().getColor(R.color.popup_background));
        addView(content, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /**
     * Puts the fragment into the content frame.
     */
    protected void setContentFragment(Fragment fragment, Activity host) {
        // commitAllowingStateLoss commits even after the activity has saved its state; in that
        // case the change may be lost when the activity is restored.
        host.getFragmentManager().beginTransaction().replace(content.getId(), fragment).commitAllowingStateLoss();
    }

    /**
     * Moves the arrow so that it points at x, in the coordinates of the popup's parent.
     */
    public void setArrowPosition(int x) {
        // Subtracting the popup's left edge gives x inside the popup, and subtracting half the
        // arrow's width centres the arrow. For example, x 300, left 40 and a 20-pixel arrow give a
        // shift of 250.
        arrow.setTranslationX(x - getLeft() - arrow.getLayoutParams().width / 2f);
    }

    /**
     * Called when the helper shows the popup.
     */
    protected void onShow() {
    }

    /**
     * Called when the helper hides the popup.
     */
    protected void onHide() {
    }
}
