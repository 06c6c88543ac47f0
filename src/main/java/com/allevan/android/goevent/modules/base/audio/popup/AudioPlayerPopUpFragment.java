/*
 * Shows the shared player controls in the menu bar's audio popup, styled with the popup theme and
 * with the stop button hidden.
 */
package com.allevan.android.goevent.modules.base.audio.popup;

import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.allevan.android.goevent.R;
import com.allevan.android.goevent.modules.base.audio.AbstractAudioPlayerFragment;

/**
 * The player's controls in the menu bar's audio popup: the current track, play/pause and next.
 */
public class AudioPlayerPopUpFragment extends AbstractAudioPlayerFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The cloned inflater uses a themed context, so the shared layout takes the popup style.
        final View view = super.onCreateView(
                inflater.cloneInContext(new ContextThemeWrapper(getActivity(), R.style.AudioPlayerPopupTheme)),
                container, savedInstanceState);
        // stop is only assigned inside super.onCreateView, so it can only be hidden after that
        // call.
        stop.setVisibility(View.GONE);
        return view;
    }

    /**
     * Shows the player's state at once, for a popup that is already visible.
     */
    public void refreshOnAttach() {
        // Public access to refresh, which does nothing while the view has not been created.
        refresh();
    }
}
