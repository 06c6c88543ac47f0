/*
 * Builds a horizontal row of buttons whose content comes from the listener. The constructor calls
 * createToolbarOptions, which adds items through addItem, and each tap reports the item's id to
 * onToolbarItemSelected. inject adds the bar to a screen's view, which must be a ViewGroup, and
 * uninjectFrom removes it. updateVisibility must be called again after an item's visibility
 * changes.
 */
package com.allevan.android.goevent.gcframework.widget;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.allevan.android.goevent.goframework.filter.GOFilterPickerButton;
import com.allevan.android.goevent.goframework.manager.GOImageManager;

/**
 * A bar of actions put into a screen's view: each item shows its design image and title, and a
 * tap on it goes to the listener. The listener adds the items when the bar is made.
 */
public class GCToolbar extends LinearLayout {

    public interface OnToolbarItemSelectedListener {
        void createToolbarOptions(GCToolbar toolbar);

        void onToolbarItemSelected(View v, int itemId);
    }

    private final OnToolbarItemSelectedListener listener;

    public GCToolbar(Activity activity, OnToolbarItemSelectedListener listener) {
        super(activity);
        // The listener is stored before createToolbarOptions runs, because the click handlers of
        // items made there read it.
        this.listener = listener;
        setOrientation(HORIZONTAL);
        listener.createToolbarOptions(this);
    }

    /**
     * Puts the bar at the end (the bottom) of the screen's view.
     */
    public void inject(View root) {
        ((ViewGroup) root).addView(this, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    public void uninjectFrom(ViewGroup root) {
        root.removeView(this);
    }

    /**
     * @param drawableName the design image of the item
     * @param itemId       the id of the item's view, given back on a tap
     */
    public void addItem(String drawableName, final int itemId, String title) {
        final GOFilterPickerButton item = new GOFilterPickerButton(getContext(), "barcontainer_text", "barcontainer_background", "barcontainer_background_pressed");
        // The item id is also the view id, so findViewById can find the item, and the id must not
        // clash with other ids in the same view tree.
        item.setId(itemId);
        item.setText(title);
        // The image goes on the left of the text at its intrinsic size.
        item.setCompoundDrawablesWithIntrinsicBounds(GOImageManager.from(getContext()).getDesignDrawable(drawableName), null, null, null);
        item.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onToolbarItemSelected(v, itemId);
            }
        });
        addView(item);
    }

    /**
     * Hides the bar when none of its items is visible, shows it otherwise.
     */
    public void updateVisibility() {
        int visibility = GONE;
        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i).getVisibility() == VISIBLE) {
                visibility = VISIBLE;
            }
        }
        setVisibility(visibility);
    }
}
