/*
 * Keeps, in static fields shared by every instance, the background audio session: its start
 * arguments, track list, current index, status and last loading error. start() clears the old
 * session, records the new arguments, asks GOAudioService to load, and then either starts the
 * playlist service for the link or plays the link itself as a single track. Results come back
 * through onTracksLoaded or onLoadingFailed, which are ignored unless their URL matches the
 * running session. That check is what drops late answers for an earlier link. Every player command
 * is an intent to GOAudioService, and setPlayerStatus broadcasts each new status.
 */
package com.allevan.android.goevent.goframework.manager;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.allevan.android.goevent.goframework.audio.GOAudioConstants;
import com.allevan.android.goevent.goframework.audio.GOAudioService;
import com.allevan.android.goevent.goframework.audio.GOAudioTrackItem;
import com.allevan.android.goevent.goframework.audio.GOAudioUtils;
import com.allevan.android.goevent.modules.base.audio.AudioUtils;
import com.allevan.android.goevent.root.GoeventApplication;

import java.util.ArrayList;

/**
 * The audio that plays in the background: its track list, the arguments it was started with and
 * the player's status. Commands go to GOAudioService, which plays the tracks through the platform
 * MediaPlayer and reports each status change here.
 */
public class GOAudioManager {

    /**
     * These fields are static, so all instances share them. The static synchronized methods and
     * the synchronized (GOAudioManager.class) blocks below all guard them with the class lock.
     */
    private static final ArrayList<GOAudioTrackItem> tracks = new ArrayList<>();
    private static int currentIndex;
    private static Bundle backgroundArgs;
    /**
     * The field is volatile so that a status written by the service thread is seen by
     * getPlayerStatus without locking.
     */
    private static volatile int playerStatus = GOAudioConstants.STATUS_STOPPED;
    private static Exception loadingError;

    private final Context context;

    private GOAudioManager(Context context) {
        this.context = context;
    }

    public static GOAudioManager from(Context context) {
        return GoeventApplication.getManager(context, GOAudioManager.class, GOAudioManager::new);
    }

    /**
     * The arguments of the running audio session (AUDIO_URL, AUDIO_TYPE), or null when none was
     * started or it was cleared.
     */
    public static synchronized Bundle getBackgroundArgs() {
        return backgroundArgs;
    }

    public static synchronized boolean hasItems() {
        return !tracks.isEmpty();
    }

    /**
     * Forgets the tracks and the session; the player keeps its state until stop() is called.
     */
    public static synchronized void clear() {
        tracks.clear();
        currentIndex = 0;
        // Clearing the arguments makes every pending onTracksLoaded or onLoadingFailed fail the
        // session check and be dropped.
        backgroundArgs = null;
        loadingError = null;
    }

    public int getPlayerStatus() {
        return playerStatus;
    }

    /**
     * Whether the current audio can be paused; a live radio can only be stopped.
     */
    public boolean isHandlingPause() {
        GOAudioTrackItem track = getCurrentTrack();
        return track != null
                && track.getAudioType() != GOAudioConstants.AudioType.AudioTypeDeezerLive
                && track.getAudioType() != GOAudioConstants.AudioType.AudioTypeDeezerArtistLive;
    }

    public synchronized GOAudioTrackItem getCurrentTrack() {
        // The list is empty before any tracks arrive, and then the method returns null.
        return tracks.isEmpty() ? null : tracks.get(currentIndex);
    }

    /**
     * Why the last link gave no tracks, or null.
     */
    public synchronized Exception getLoadingError() {
        return loadingError;
    }

    /**
     * Starts the audio that args name (AUDIO_TYPE, AUDIO_URL): the playlist service of its type
     * turns the link into tracks; a link with no playlist service is played as the stream it names.
     */
    public void start(Bundle args) {
        final GOAudioConstants.AudioType type = (GOAudioConstants.AudioType) args.getSerializable(GOAudioConstants.ARG_AUDIO_TYPE);
        final String url = args.getString(GOAudioConstants.ARG_AUDIO_URL);
        // Clearing and storing a copy of args happen under one lock, so no tracks from the
        // previous link can slip in between the two steps.
        synchronized (GOAudioManager.class) {
            clear();
            backgroundArgs = new Bundle(args);
        }
        // LOAD goes out before the tracks exist, so the service can show loading while the
        // playlist is fetched.
        sendCommand(GOAudioService.ACTION_LOAD);

        final Intent playlistIntent = AudioUtils.getPlaylistIntent(context, type, url);
        if (playlistIntent != null) {
            context.startService(playlistIntent);
        } else {
            final ArrayList<GOAudioTrackItem> stream = new ArrayList<>();
            // A link with no playlist service becomes one track that uses the URL for its link
            // fields, and is handed over at once through the same path as loaded tracks.
            stream.add(new GOAudioTrackItem(url, null, url, url, type));
            onTracksLoaded(url, stream);
        }
    }

    /**
     * Hands the tracks of a link to the player, unless another link was started meanwhile.
     */
    public void onTracksLoaded(String url, ArrayList<GOAudioTrackItem> loadedTracks) {
        synchronized (GOAudioManager.class) {
            // isCurrentSession reads backgroundArgs, so it is called only while holding the class
            // lock.
            if (!isCurrentSession(url)) {
                return;
            }
            tracks.clear();
            tracks.addAll(loadedTracks);
            currentIndex = 0;
        }
        // PLAY is sent outside the lock so the service can call back into this manager without
        // blocking on it.
        sendCommand(GOAudioService.ACTION_PLAY);
    }

    public void onLoadingFailed(String url, Exception error) {
        synchronized (GOAudioManager.class) {
            if (!isCurrentSession(url)) {
                return;
            }
            // The error stays readable through getLoadingError until the next clear().
            loadingError = error;
        }
        sendCommand(GOAudioService.ACTION_STOP);
    }

    /** Resumes the paused track, or plays the current track from its start. */
    public void play() {
        sendCommand(GOAudioService.ACTION_PLAY);
    }

    public void pause() {
        sendCommand(GOAudioService.ACTION_PAUSE);
    }

    public void stop() {
        sendCommand(GOAudioService.ACTION_STOP);
    }

    public void next() {
        sendCommand(GOAudioService.ACTION_NEXT);
    }

    /**
     * Moves to the next track; past the last one it goes back to the first and returns false.
     */
    public synchronized boolean moveToNextTrack() {
        // With 3 tracks at index 2, the index wraps to 0 and the method returns false, which lets
        // the caller tell that the list has ended.
        if (currentIndex + 1 < tracks.size()) {
            currentIndex++;
            return true;
        }
        currentIndex = 0;
        return false;
    }

    /**
     * Keeps the status and broadcasts it with the id of the running session.
     */
    public void setPlayerStatus(int status) {
        playerStatus = status;
        final Bundle args = getBackgroundArgs();
        final Intent intent = new Intent(GOAudioConstants.ACTION_PLAYBACK_STATE_CHANGED);
        intent.addCategory(context.getPackageName());
        intent.addCategory(GOAudioConstants.CATEGORY_AUDIO_SERVICE);
        // setPackage limits delivery to this app's own receivers.
        intent.setPackage(context.getPackageName());
        intent.putExtra(GOAudioConstants.EXTRA_STATUS, status);
        // The extra holds -1 when no session is running, otherwise the session id derived from the
        // session's URL.
        intent.putExtra(GOAudioConstants.EXTRA_ID, args == null ? -1 : GOAudioUtils.getSessionID(args.getString(GOAudioConstants.ARG_AUDIO_URL)));
        context.sendBroadcast(intent);
    }

    private static boolean isCurrentSession(String url) {
        return backgroundArgs != null && url != null && url.equals(backgroundArgs.getString(GOAudioConstants.ARG_AUDIO_URL));
    }

    private void sendCommand(String action) {
        // Every command starts the service, so a command sent while the service is stopped creates
        // it first.
        context.startService(new Intent(action, null, context, GOAudioService.class));
    }
}
