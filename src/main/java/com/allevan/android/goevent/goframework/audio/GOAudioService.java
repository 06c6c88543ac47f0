/*
 * Runs the platform MediaPlayer for GOAudioManager's current track; the manager owns the track
 * list, the position in it and the status. Commands arrive as start intents and are resolved from
 * the action and the manager's current status. Preparation, completion and errors come back
 * through the player's listeners. Every track end or failure moves to the next track. Running out
 * of tracks releases the player, reports STATUS_STOPPED and stops the service.
 */
package com.allevan.android.goevent.goframework.audio;

import android.app.Service;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.util.Log;

import com.allevan.android.goevent.goframework.manager.GOAudioManager;

/**
 * Plays the tracks of GOAudioManager through the platform MediaPlayer. Each command arrives as
 * the action of a start intent; every status change goes through GOAudioManager.setPlayerStatus,
 * which broadcasts it.
 */
public class GOAudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    private static final String logTag = GOAudioService.class.getSimpleName();

    /** A new link is being loaded: the current track stops. */
    public static final String ACTION_LOAD = "com.allevan.android.goevent.gcframework.audio.action.LOAD";
    public static final String ACTION_PLAY = "com.allevan.android.goevent.gcframework.audio.action.PLAY";
    public static final String ACTION_PAUSE = "com.allevan.android.goevent.gcframework.audio.action.PAUSE";
    public static final String ACTION_STOP = "com.allevan.android.goevent.gcframework.audio.action.STOP";
    public static final String ACTION_NEXT = "com.allevan.android.goevent.gcframework.audio.action.NEXT";

    /**
     * At most one player exists at a time, because every path that makes a new one releases the
     * previous one first.
     */
    private MediaPlayer player;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final GOAudioManager manager = GOAudioManager.from(this);
        // A null intent or an unknown action matches no branch and only returns.
        final String action = intent == null ? null : intent.getAction();

        if (ACTION_LOAD.equals(action)) {
            releasePlayer();
            manager.setPlayerStatus(GOAudioConstants.STATUS_LOADING);
        } else if (ACTION_PLAY.equals(action)) {
            // Resumes in place only from a pause with a live player; in any other state the
            // current track starts over with a new player.
            if (player != null && manager.getPlayerStatus() == GOAudioConstants.STATUS_PAUSED) {
                player.start();
                manager.setPlayerStatus(GOAudioConstants.STATUS_PLAYING);
            } else {
                playCurrentTrack();
            }
        } else if (ACTION_PAUSE.equals(action)) {
            if (player != null && manager.getPlayerStatus() == GOAudioConstants.STATUS_PLAYING) {
                // When the manager does not handle pausing, a pause request ends playback
                // altogether.
                if (manager.isHandlingPause()) {
                    player.pause();
                    manager.setPlayerStatus(GOAudioConstants.STATUS_PAUSED);
                } else {
                    stopPlayback();
                }
            }
        } else if (ACTION_NEXT.equals(action)) {
            playNextTrack();
        } else if (ACTION_STOP.equals(action)) {
            stopPlayback();
        }
        // Not sticky: the system does not recreate the service after killing it.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        super.onDestroy();
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Called only after prepareAsync succeeded, so starting here plays the freshly loaded
        // track.
        mp.start();
        GOAudioManager.from(this).setPlayerStatus(GOAudioConstants.STATUS_PLAYING);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        playNextTrack();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        Log.e(logTag, "Playback error " + what + " " + extra);
        playNextTrack();
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion, which would skip a second track.
        return true;
    }

    private void playCurrentTrack() {
        releasePlayer();
        final GOAudioTrackItem track = GOAudioManager.from(this).getCurrentTrack();
        if (track == null) {
            stopPlayback();
            return;
        }
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            player.setDataSource(track.getStreamURL());
            // Preparation runs in the background, and the status stays LOADING until onPrepared
            // starts playback.
            player.prepareAsync();
            GOAudioManager.from(this).setPlayerStatus(GOAudioConstants.STATUS_LOADING);
        } catch (Exception e) {
            Log.e(logTag, "Cannot open " + track.getStreamURL(), e);
            // A stream that cannot be opened is skipped, so a list of bad links walks to its end
            // and then stops.
            playNextTrack();
        }
    }

    /** Plays the next track; after the last one the player stops. */
    private void playNextTrack() {
        if (GOAudioManager.from(this).moveToNextTrack()) {
            playCurrentTrack();
        } else {
            stopPlayback();
        }
    }

    private void stopPlayback() {
        releasePlayer();
        GOAudioManager.from(this).setPlayerStatus(GOAudioConstants.STATUS_STOPPED);
        stopSelf();
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }
}
