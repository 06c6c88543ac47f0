/*
 * The full player screen: on first creation it starts loading and playing the link in its
 * arguments through GOAudioManager, unless PLAYING says that link already plays, and it sends a
 * screen view unless NO_ANALYTICS is set.
 */
package com.allevan.android.goevent.modules.base.audio.player;

import android.os.Bundle;

import com.allevan.android.goevent.goframework.audio.GOAudioConstants;
import com.allevan.android.goevent.goframework.manager.GOAudioManager;
import com.allevan.android.goevent.goframework.manager.GOMetricsManager;
import com.allevan.android.goevent.modules.base.audio.AbstractAudioPlayerFragment;

/**
 * The full player, opened for an audio link. Its arguments: AUDIO_TYPE and AUDIO_URL name the
 * link; PLAYING tells that the link already plays (the player only shows it), else its tracks are
 * loaded and played; NO_ANALYTICS keeps the screen out of the metrics.
 */
public class AudioPlayerFullFragment extends AbstractAudioPlayerFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Bundle args = getArguments();
        // savedInstanceState is null only on the first creation, so a fragment recreated after a
        // configuration change does not start playback again.
        if (savedInstanceState == null && !args.getBoolean(GOAudioConstants.ARG_PLAYING)) {
            GOAudioManager.from(getActivity()).start(args);
        }
        if (!args.getBoolean(GOAudioConstants.ARG_NO_ANALYTICS)) {
            GOMetricsManager.from(getActivity()).sendView("/audio/player");
        }
    }
}
