/*
 * Keeps popups in a SparseArray by id inside one frame, each added hidden and at full width.
 * togglePopup and hideVisiblePopup switch their visibility and call each popup's onShow or onHide
 * hook as it changes.
 */
package com.allevan.android.goevent.gcframework.widget;

import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Shows at most one popup at a time in a frame over the screen. Popups are registered under an
 * id.
 */
public class GCPopupDisplayHelper {

    private final ViewGroup popupFrame;
    private final SparseArray<GCPopupView> popups = new SparseArray<>();

    public GCPopupDisplayHelper(ViewGroup popupFrame) {
        this.popupFrame = popupFrame;
    }

    public void addPopup(GCPopupView popup, int id) {
        popups.put(id, popup);
        popup.setVisibility(View.GONE);
        popupFrame.addView(popup, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /**
     * @return the popup registered under the id, or null.
     */
    public GCPopupView getPopup(int id) {
        return popups.get(id);
    }

    public boolean isPopupVisible(int id) {
        GCPopupView popup = popups.get(id);
        return popup != null && popup.getVisibility() == View.VISIBLE;
    }

    /**
     * Hides the popup if it shows; otherwise shows it, with its arrow at anchorX, in place of any
     * other popup.
     */
    public void togglePopup(int id, int anchorX) {
        if (isPopupVisible(id)) {
            hideVisiblePopup();
            return;
        }
        // Hiding first keeps only one popup visible. An id with no popup still hides the popup
        // that was showing.
        hideVisiblePopup();
        GCPopupView popup = popups.get(id);
        if (popup != null) {
            // The arrow is placed before the popup becomes visible, using the popup's left edge
            // from its last layout.
            popup.setArrowPosition(anchorX);
            popup.setVisibility(View.VISIBLE);
            popup.onShow();
        }
    }

    public void hideVisiblePopup() {
        for (int i = 0; i < popups.size(); i++) {
            GCPopupView popup = popups.valueAt(i);
            // Only popups that were visible get onHide, so the hook never runs for a popup that
            // was already hidden.
            if (popup.getVisibility() == View.VISIBLE) {
                popup.setVisibility(View.GONE);
                popup.onHide();
            }
        }
    }
}
