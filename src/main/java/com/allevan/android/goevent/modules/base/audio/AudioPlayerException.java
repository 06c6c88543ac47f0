/*
 * An error for an audio link that cannot be played; it carries a log message and a code, plus the
 * title and text that AbstractAudioPlayerFragment shows on two lines.
 */
package com.allevan.android.goevent.modules.base.audio;

/**
 * A link that cannot be played, with the title and the text the player shows for it.
 */
public class AudioPlayerException extends Exception {

    private final int code;
    private final String title;
    private final String text;

    public AudioPlayerException(String message, int code, String title, String text) {
        super(message);
        this.code = code;
        this.title = title;
        this.text = text;
    }

    public String getTitle() {
        return title;
    }

    public String getText() {
        return text;
    }
}
