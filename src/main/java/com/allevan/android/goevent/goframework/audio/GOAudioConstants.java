/*
 * Shared names for the audio player: the kinds of source a track comes from, the numeric statuses
 * the player reports, and the action, category and extra keys of its broadcast and of the
 * arguments screens pass.
 */
package com.allevan.android.goevent.goframework.audio;

/**
 * Audio kinds, the player's status codes and the names of the player's broadcast and arguments.
 */
public class GOAudioConstants {

    public enum AudioType {
        AudioTypeSpotify,
        AudioTypeDeezerLive,
        AudioTypeDeezerArtistLive,
        AudioTypeDeezerPlaylist,
        AudioTypeSoundcloud
    }

    /** Status codes sent as STATUS and returned by GOAudioManager.getPlayerStatus(). */
    public static final int STATUS_STOPPED = 0;
    public static final int STATUS_PLAYING = 1;
    public static final int STATUS_LOADING = 2;
    public static final int STATUS_PAUSED = 3;

    /**
     * GOAudioUtils.registerPlaybackReceiver filters on this action and on this category, so the
     * player's status broadcast must carry them to be received.
     */
    public static final String ACTION_PLAYBACK_STATE_CHANGED = "com.allevan.android.goevent.gcframework.audio.action.PLAYBACK_STATE_CHANGED";
    public static final String CATEGORY_AUDIO_SERVICE = "com.allevan.android.goevent.gcframework.audio.category.AUDIO_SERVICE";
    public static final String EXTRA_STATUS = "com.allevan.android.goevent.gcframework.audio.STATUS";
    public static final String EXTRA_ID = "com.allevan.android.goevent.gcframework.audio.ID";

    public static final String ARG_PLAYING = "com.allevan.android.goevent.args.PLAYING";
    public static final String ARG_AUDIO_TYPE = "com.allevan.android.goevent.args.AUDIO_TYPE";
    public static final String ARG_AUDIO_URL = "com.allevan.android.goevent.args.AUDIO_URL";
    public static final String ARG_NO_ANALYTICS = "com.allevan.android.goevent.goframework.args.NO_ANALYTICS";

    /**
     * Private, so the class serves only as a holder of constants.
     */
    private GOAudioConstants() {}
}
