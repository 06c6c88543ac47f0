/*
 * Base fragment for the audio player's controls, kept in step with GOAudioManager. onCreateView
 * inflates the layout and wires each button straight to a manager call. onStart registers for
 * playback broadcasts and refreshes, and onStop unregisters. Every broadcast leads to refresh,
 * which reads track, status and loading error from the manager again each time. The views
 * therefore only mirror the manager's state and hold none of their own. Subclasses reuse
 * onCreateView and may change the protected stop button afterwards.
 */
package com.allevan.android.goevent.modules.base.audio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.allevan.android.goevent.R;
import com.allevan.android.goevent.goframework.GOFragment;
import com.allevan.android.goevent.goframework.audio.GOAudioConstants;
import com.allevan.android.goevent.goframework.audio.GOAudioUtils;
import com.allevan.android.goevent.goframework.audio.GOAudioTrackItem;
import com.allevan.android.goevent.goframework.manager.GOAudioManager;
import com.allevan.android.goevent.goframework.manager.GOTextManager;

/**
 * The player's controls: the current track, play/pause, next and stop. It follows the player
 * through its PLAYBACK_STATE_CHANGED broadcast.
 */
public abstract class AbstractAudioPlayerFragment extends GOFragment {

    private TextView title;
    private TextView artist;
    private TextView message;
    private Button playPause;
    private Button next;
    /**
     * Protected so that subclasses can hide or change it once onCreateView has run.
     */
    protected Button stop;

    /**
     * The intent's contents are ignored; any broadcast causes a full refresh.
     */
    private final BroadcastReceiver statusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            refresh();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.audio_player, container, false);
        title = (TextView) view.findViewById(R.id.audio_player_title);
        artist = (TextView) view.findViewById(R.id.audio_player_artist);
        message = (TextView) view.findViewById(R.id.audio_player_message);
        playPause = (Button) view.findViewById(R.id.audio_player_play_pause);
        next = (Button) view.findViewById(R.id.audio_player_next);
        stop = (Button) view.findViewById(R.id.audio_player_stop);
        next.setText(GOTextManager.from(getActivity()).getString(101703));
        stop.setText(GOTextManager.from(getActivity()).getString(101702));

        playPause.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final GOAudioManager manager = GOAudioManager.from(v.getContext());
                // Whether to pause or play is decided from the manager's status at the time of the
                // tap, not from the button's label. Any status other than playing leads to play.
                if (manager.getPlayerStatus() == GOAudioConstants.STATUS_PLAYING) {
                    manager.pause();
                } else {
                    manager.play();
                }
            }
        });
        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GOAudioManager.from(v.getContext()).next();
            }
        });
        stop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GOAudioManager.from(v.getContext()).stop();
            }
        });
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registering before refreshing means a change that happens after the refresh still
        // arrives as a broadcast.
        GOAudioUtils.registerPlaybackReceiver(getActivity(), statusReceiver);
        refresh();
    }

    @Override
    public void onStop() {
        // Pairs with the registration in onStart. It runs before super.onStop while getActivity
        // still returns the activity.
        getActivity().unregisterReceiver(statusReceiver);
        super.onStop();
    }

    /**
     * Shows the current track and the player's status, or why the last link gave no tracks.
     */
    protected void refresh() {
        // A broadcast can arrive before the view exists or after it is gone, when the view fields
        // are null or out of date.
        if (getView() == null) {
            return;
        }
        final GOAudioManager manager = GOAudioManager.from(getActivity());
        final GOAudioTrackItem track = manager.getCurrentTrack();
        final int status = manager.getPlayerStatus();

        title.setText(track == null ? null : track.getTitle());
        artist.setText(track == null ? null : track.getArtist());

        final Exception error = manager.getLoadingError();
        // The message is chosen in this order: loading first, then an AudioPlayerException shown
        // as its title and text on two lines, then a generic text for any other error, and finally
        // nothing.
        if (status == GOAudioConstants.STATUS_LOADING) {
            message.setText(GOTextManager.from(getActivity()).getString(110));
        } else if (error instanceof AudioPlayerException) {
            message.setText(((AudioPlayerException) error).getTitle() + "\n" + ((AudioPlayerException) error).getText());
        } else if (error != null) {
            message.setText(GOTextManager.from(getActivity()).getString(112));
        } else {
            message.setText(null);
        }

        // Three labels: one when not playing, one when playing and the manager reports
        // isHandlingPause, and one when playing without it.
        if (status != GOAudioConstants.STATUS_PLAYING) {
            playPause.setText(GOTextManager.from(getActivity()).getString(101700));
        } else if (manager.isHandlingPause()) {
            playPause.setText(GOTextManager.from(getActivity()).getString(101701));
        } else {
            playPause.setText(GOTextManager.from(getActivity()).getString(101702));
        }
        // With no current track, play/pause and next are disabled. Stop keeps its enabled state.
        playPause.setEnabled(track != null);
        next.setEnabled(track != null);
    }
}
