package com.allevan.android.goevent.modules.base.audio.popup;

import android.os.Bundle;
import android.view.View;

import com.allevan.android.goevent.modules.base.audio.AbstractAudioPlayerFragment;

/**
 * The player's controls in the menu bar's audio popup: the current track, play/pause and next.
 */
public class AudioPlayerPopUpFragment extends AbstractAudioPlayerFragment {

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        stop.setVisibility(View.GONE);
    }

    /**
     * Shows the player's state at once, for a popup that is already visible.
     */
    public void refreshOnAttach() {
        refresh();
    }
}
