/*
 * Builds the audio popup. The superclass holds the content area given by its id, which setFragment
 * fills with the player controls, and the constructor adds a footer row below it. The footer shows
 * only while GOAudioManager reports background audio arguments. refreshFooter checks this at
 * construction and again each time the popup is shown. A tap on the footer reads those arguments
 * again and starts the syncing intent for their audio type and url.
 */
package com.allevan.android.goevent.modules.base.audio.popup;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.allevan.android.goevent.R;
import com.allevan.android.goevent.gcframework.widget.GCPopupView;
import com.allevan.android.goevent.goframework.audio.GOAudioConstants;
import com.allevan.android.goevent.goframework.manager.GOAudioManager;
import com.allevan.android.goevent.goframework.manager.GOTextManager;
import com.allevan.android.goevent.modules.base.audio.AudioUtils;

/**
 * The menu bar's audio popup: the player's controls (AudioPlayerPopUpFragment) over a footer that
 * opens the full player of the running audio.
 */
public class AudioPlayerPopup extends GCPopupView {

    /**
     * Created once in the constructor and reused; refreshFooter changes only its visibility.
     */
    private final TextView footer;

    public AudioPlayerPopup(final Context context) {
        super(context, R.id.popup_audio_player_content);
        final int padding = getResources().getDimensionPixelSize(R.dimen.audio_player_padding);
        footer = new TextView(context);
        footer.setText(GOTextManager.from(context).getString(101704));
        footer.setPadding(padding, padding, padding, padding);
        footer.setBackgroundColor(getResources().getColor(R.color.popup_background));
        footer.setTextColor(getResources().getColor(R.color.popup_text));
        footer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Read when tapped rather than captured at construction, so the tap follows the
                // session running now; null means none, and the tap does nothing.
                final Bundle args = GOAudioManager.getBackgroundArgs();
                if (args != null) {
                    context.startActivity(AudioUtils.getSyncingIntent(context,
                            (GOAudioConstants.AudioType) args.getSerializable(GOAudioConstants.ARG_AUDIO_TYPE),
                            args.getString(GOAudioConstants.ARG_AUDIO_URL)));
                }
            }
        });
        addView(footer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        refreshFooter();
    }

    /**
     * The footer shows while an audio session runs.
     */
    public void refreshFooter() {
        footer.setVisibility(GOAudioManager.getBackgroundArgs() != null ? VISIBLE : GONE);
    }

    public void setFragment(AudioPlayerPopUpFragment fragment, Activity host) {
        setContentFragment(fragment, host);
    }

    @Override
    protected void onShow() {
        // A session can start or end while the popup is hidden, so the footer is checked again on
        // every show.
        refreshFooter();
    }
}
