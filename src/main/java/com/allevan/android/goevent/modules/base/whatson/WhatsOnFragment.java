package com.allevan.android.goevent.modules.base.whatson;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

/**
 * The content of the what's-on popup.
 */
public class WhatsOnFragment extends Fragment {

    private WhatsOnPopup popup;

    public void setPopup(WhatsOnPopup popup) {
        this.popup = popup;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new ListView(inflater.getContext());
    }

    /**
     * Reloads what is on now.
     */
    public void refreshWhatsOn() {
    }
}
