/*
 * An immutable description of one track, set entirely by the constructor and read through getters.
 * No value is checked, so any of them may be null.
 */
package com.allevan.android.goevent.goframework.audio;

/**
 * One playable track: what the player shows, the stream it plays, and the link it came from.
 */
public class GOAudioTrackItem {

    private final String title;
    private final String artist;
    private final String streamURL;
    private final String extraURL;
    private final GOAudioConstants.AudioType audioType;

    /**
     * @param streamURL the address the media player opens
     * @param extraURL the link the track was started from (a Spotify album, a Deezer radio...)
     */
    public GOAudioTrackItem(String title, String artist, String streamURL, String extraURL, GOAudioConstants.AudioType audioType) {
        this.title = title;
        this.artist = artist;
        this.streamURL = streamURL;
        this.extraURL = extraURL;
        this.audioType = audioType;
    }

    public String getTitle() {
        return title;
    }

    public String getArtist() {
        return artist;
    }

    /**
     * This is the value GOAudioService hands to MediaPlayer.setDataSource when it plays the track.
     */
    public String getStreamURL() {
        return streamURL;
    }

    public String getExtraURL() {
        return extraURL;
    }

    public GOAudioConstants.AudioType getAudioType() {
        return audioType;
    }
}
