/*
 * Rebuilds the activity's toolbar as a row of fixed-size squares. The given left and right
 * buttons, if any, sit at the ends, with three FrameLayout slots between them. The center slot
 * takes the remaining width through its weight. A custom button replaces its slot's entry directly
 * in the toolbar at the same index, and the empty slot goes back when the button is cleared.
 */
package com.allevan.android.goevent.root.mobile.menubar;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.allevan.android.goevent.R;

/**
 * The menu bar in the activity's toolbar (R.id.toolbar): from left to right the left button, a
 * custom left button, the center view, a custom right button and the right button. Each slot may
 * be empty. A custom button takes its slot's place in the bar, so that its getLeft() is its place
 * in the bar.
 */
public class MenuBar {

    private final FrameLayout customLeftSlot;
    private final FrameLayout centerSlot;
    private final FrameLayout customRightSlot;
    private final ViewGroup toolbar;
    private final int buttonSize;
    private View customLeftButton;
    private View customRightButton;
    private View centerView;

    public MenuBar(Activity activity, ImageView leftButton, ImageView rightButton) {
        toolbar = (ViewGroup) activity.findViewById(R.id.toolbar);
        // Drops whatever the layout put in the toolbar, so the bar's children are exactly the
        // views added below.
        toolbar.removeAllViews();
        // Every button and side slot is a square whose side is the bar height.
        buttonSize = activity.getResources().getDimensionPixelSize(R.dimen.menubar_height);

        customLeftSlot = new FrameLayout(activity);
        centerSlot = new FrameLayout(activity);
        customRightSlot = new FrameLayout(activity);

        addButton(toolbar, leftButton, buttonSize);
        toolbar.addView(customLeftSlot, new LinearLayout.LayoutParams(buttonSize, buttonSize));
        // Width 0 with weight 1 makes the center slot take whatever width the fixed squares leave.
        toolbar.addView(centerSlot, new LinearLayout.LayoutParams(0, buttonSize, 1));
        toolbar.addView(customRightSlot, new LinearLayout.LayoutParams(buttonSize, buttonSize));
        addButton(toolbar, rightButton, buttonSize);
    }

    private static void addButton(ViewGroup toolbar, ImageView button, int size) {
        if (button != null) {
            button.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            toolbar.addView(button, new LinearLayout.LayoutParams(size, size));
        }
    }

    /**
     * Returns the view it was given, so the caller stores null when the slot is emptied.
     */
    private static View fill(FrameLayout slot, View view) {
        slot.removeAllViews();
        if (view != null) {
            slot.addView(detach(view), new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        return view;
    }

    /**
     * A view can have only one parent, and addView throws if it already has one, so the view is
     * removed from its old parent first.
     */
    private static View detach(View view) {
        if (view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        if (view instanceof ImageView) {
            ((ImageView) view).setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        }
        return view;
    }

    /**
     * Puts the button, or the empty slot, in the bar in place of the current button or slot.
     */
    private View place(View current, FrameLayout slot, View button) {
        // Finds the index of whatever holds that position now, either the previous custom button
        // or the empty slot, so the new view keeps the same place in the row. With a left button
        // present, the custom left position is index 1.
        int index = toolbar.indexOfChild(current != null ? current : slot);
        toolbar.removeViewAt(index);
        // Clearing the button puts the empty slot back at that index.
        toolbar.addView(button != null ? detach(button) : slot, index, new LinearLayout.LayoutParams(buttonSize, buttonSize));
        return button;
    }

    public void setCustomLeftButton(View button) {
        customLeftButton = place(customLeftButton, customLeftSlot, button);
    }

    public View getCustomLeftButton() {
        return customLeftButton;
    }

    public void setCustomRightButton(View button) {
        customRightButton = place(customRightButton, customRightSlot, button);
    }

    public View getCustomRightButton() {
        return customRightButton;
    }

    /**
     * @return the view a fragment shows in the middle of the bar, or null.
     */
    public View getCenterView() {
        return centerView;
    }

    /**
     * Empties the middle of the bar.
     */
    public void resetCenterView() {
        centerView = fill(centerSlot, null);
    }
}
