/*
 * Image button whose look is set entirely by the caller; it keeps no state of its own.
 */
package com.allevan.android.goevent.modules.base.discover.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.allevan.android.goevent.R;

/**
 * The play button of a discover cell: it shows whether the cell's audio is stopped, loading or
 * playing, and while playing whether a tap pauses or stops it.
 */
public class DiscoverPlayerButton extends ImageView {

    public DiscoverPlayerButton(Context context, AttributeSet attrs) {
        // Starts every inflated button in the stopped look, so a cell never shows a stale state
        // before its first bind.
        super(context, attrs);
        setStopped();
    }

    /**
     * @param handlingPause whether the audio can be paused (else it can only be stopped)
     */
    public void setPlaying(boolean handlingPause) {
        // Pause icon when a tap can pause the audio, else a stop icon.
        setImageResource(handlingPause ? R.drawable.discover_player_pause : R.drawable.discover_player_stop);
    }

    /**
     * Each setter only swaps the image resource, so a recycled cell must call one of them again on
     * every bind.
     */
    public void setLoading() {
        setImageResource(R.drawable.discover_player_loading);
    }

    public void setStopped() {
        setImageResource(R.drawable.discover_player_play);
    }
}
