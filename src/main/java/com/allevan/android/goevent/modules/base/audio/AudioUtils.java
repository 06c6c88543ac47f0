/*
 * Static builders of the audio player's intents. One opens the full player modal over the current
 * screen for audio that is already playing. The other picks the streaming service that resolves a
 * link's tracks, based on the audio type.
 */
package com.allevan.android.goevent.modules.base.audio;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.allevan.android.goevent.derivation.FeatureHelper;
import com.allevan.android.goevent.goframework.GOBlurModalOneFragmentActivity;
import com.allevan.android.goevent.goframework.audio.GOAudioConstants;
import com.allevan.android.goevent.modules.base.audio.player.AudioPlayerFullFragment;
import com.allevan.android.goevent.modules.base.audio.streamingservice.deezer.DeezerService;
import com.allevan.android.goevent.modules.base.audio.streamingservice.spotify.SpotifyService;

/**
 * Intents of the audio player.
 */
public class AudioUtils {

    /**
     * Holds only static methods and is never instantiated.
     */
    private AudioUtils() {}

    /**
     * Opens the full player over the current screen, showing the audio that already plays from
     * the link (it is not loaded again).
     */
    public static Intent getSyncingIntent(Context context, GOAudioConstants.AudioType audioType, String url) {
        final Bundle audioArgs = new Bundle();
        // With PLAYING set, AudioPlayerFullFragment skips GOAudioManager.start, so the audio that
        // is already playing is not loaded again.
        audioArgs.putBoolean(GOAudioConstants.ARG_PLAYING, true);
        audioArgs.putSerializable(GOAudioConstants.ARG_AUDIO_TYPE, audioType);
        audioArgs.putString(GOAudioConstants.ARG_AUDIO_URL, url);
        // Keeps AudioPlayerFullFragment from sending its screen view.
        audioArgs.putBoolean(GOAudioConstants.ARG_NO_ANALYTICS, true);
        final Intent intent = FeatureHelper.createModalFragmentActivity(
                context, GOBlurModalOneFragmentActivity.class, AudioPlayerFullFragment.class, audioArgs);
        // Asks the modal activity to blur the screen behind it.
        intent.putExtra(GOBlurModalOneFragmentActivity.EXTRA_BLUR_BACKGROUND, true);
        return intent;
    }

    /**
     * Starts the playlist service that turns a link of this type into tracks, or null when the
     * type has none: such a link is played as the stream it names.
     */
    public static Intent getPlaylistIntent(Context context, GOAudioConstants.AudioType audioType, String url) {
        final Class<?> service;
        // Spotify links go to SpotifyService and the three Deezer types go to DeezerService. Every
        // other type returns null.
        if (audioType == GOAudioConstants.AudioType.AudioTypeSpotify) {
            service = SpotifyService.class;
        } else if (audioType == GOAudioConstants.AudioType.AudioTypeDeezerLive
                || audioType == GOAudioConstants.AudioType.AudioTypeDeezerArtistLive
                || audioType == GOAudioConstants.AudioType.AudioTypeDeezerPlaylist) {
            service = DeezerService.class;
        } else {
            return null;
        }
        // The URL goes under ARG_AUDIO_URL, the key that
        // AbstractAudioPlaylistService.onHandleIntent reads.
        return new Intent(context, service).putExtra(GOAudioConstants.ARG_AUDIO_URL, url);
    }
}
