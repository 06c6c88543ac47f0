package com.allevan.android.goevent.goframework.audio;

/**
 * Helpers shared by the audio player and the screens that follow it.
 */
public class GOAudioUtils {

    private GOAudioUtils() {}

    /**
     * The id of the audio session started from a link: the same link always gives the same id, so
     * a broadcast can be matched with the link a screen started.
     */
    public static int getSessionID(String audioUrl) {
        return audioUrl == null ? 0 : audioUrl.hashCode();
    }
}
