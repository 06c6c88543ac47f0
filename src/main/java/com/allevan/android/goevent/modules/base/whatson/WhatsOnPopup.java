/*
 * Builds the popup's footer and keeps a handle on its fragment. Each time the popup is shown it
 * asks the fragment to reload, since what is on depends on the time.
 */
package com.allevan.android.goevent.modules.base.whatson;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.widget.TextView;

import com.allevan.android.goevent.R;
import com.allevan.android.goevent.gcframework.widget.GCPopupView;
import com.allevan.android.goevent.goframework.manager.GOTextManager;

/**
 * The what's-on popup under its menu-bar button: the WhatsOnFragment over a footer that names
 * the popup.
 */
public class WhatsOnPopup extends GCPopupView {

    private final TextView footer;
    private WhatsOnFragment fragment;

    public WhatsOnPopup(Context context) {
        // The content id passed to GCPopupView, under which the popup holds its content.
        super(context, R.id.popup_whatson_content);
        footer = new TextView(context);
        footer.setGravity(Gravity.CENTER);
        footer.setBackgroundColor(getResources().getColor(R.color.popup_background));
        footer.setTextColor(getResources().getColor(R.color.popup_text));
        int padding = getResources().getDimensionPixelSize(R.dimen.popup_padding);
        footer.setPadding(padding, padding, padding, padding);
        // Added after whatever the GCPopupView constructor added, so it lies below the content.
        addView(footer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        // Sets the first text; refreshFooter can be called again later.
        refreshFooter();
    }

    /**
     * Reads the footer's text again, for example after the language changed.
     */
    public void refreshFooter() {
        footer.setText(GOTextManager.from(getContext()).getString(100102));
    }

    public void setFragment(WhatsOnFragment fragment, Activity host) {
        // Stored so onShow can reach the fragment; without it shows would not reload.
        this.fragment = fragment;
        setContentFragment(fragment, host);
    }

    /**
     * What is on changes with the time: the list is read again each time the popup shows.
     */
    @Override
    protected void onShow() {
        // No fragment set yet means nothing to reload.
        if (fragment != null) {
            fragment.refreshWhatsOn();
        }
    }
}
