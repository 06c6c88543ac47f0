/*
 * Turns the audio link of a start intent into tracks on the IntentService worker thread, one
 * intent at a time. Subclasses only implement getGCAudioTrackItems. The result, or the exception
 * it throws, goes back to GOAudioManager together with the same URL, so the manager can tell which
 * request finished.
 */
package com.allevan.android.goevent.modules.base.audio;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.allevan.android.goevent.goframework.audio.GOAudioConstants;
import com.allevan.android.goevent.goframework.audio.GOAudioTrackItem;
import com.allevan.android.goevent.goframework.manager.GOAudioManager;
import com.squareup.okhttp.OkHttpClient;

import java.util.ArrayList;

/**
 * A service that turns the link of its start intent (AUDIO_URL) into tracks, off the main thread,
 * and hands them to GOAudioManager, or tells it why there are none.
 */
public abstract class AbstractAudioPlaylistService extends IntentService {

    /**
     * Static, so a single client is shared by every subclass and every instance.
     */
    private static final OkHttpClient httpClient = new OkHttpClient();

    private final String logTag;

    public AbstractAudioPlaylistService(String name) {
        super(name);
        logTag = name;
    }

    protected OkHttpClient getHttpClient() {
        return httpClient;
    }

    /**
     * The tracks the link names; throws AudioPlayerException when it names none.
     */
    public abstract ArrayList<GOAudioTrackItem> getGCAudioTrackItems(String url) throws Exception;

    @Override
    protected void onHandleIntent(Intent intent) {
        // Null if the extra is missing. It is passed on unchanged to the subclass and to the
        // manager.
        final String url = intent.getStringExtra(GOAudioConstants.ARG_AUDIO_URL);
        final GOAudioManager manager = GOAudioManager.from(this);
        try {
            manager.onTracksLoaded(url, getGCAudioTrackItems(url));
        } catch (Exception e) {
            Log.e(logTag, "Cannot load " + url, e);
            manager.onLoadingFailed(url, e);
        }
    }
}
