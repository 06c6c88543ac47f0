/*
 * Two helpers for following the audio player: a stable id for a link, and the registration of a
 * receiver for the player's status broadcast.
 */
package com.allevan.android.goevent.goframework.audio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;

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
        // Equal links give equal hash codes and a null link gives 0, but distinct links can still
        // share an id because hash codes may collide.
        return audioUrl == null ? 0 : audioUrl.hashCode();
    }

    /**
     * Registers the receiver for the player's PLAYBACK_STATE_CHANGED broadcast, with the
     * categories it is sent with.
     */
    public static void registerPlaybackReceiver(Context context, BroadcastReceiver receiver) {
        final IntentFilter filter = new IntentFilter(GOAudioConstants.ACTION_PLAYBACK_STATE_CHANGED);
        filter.addCategory(context.getPackageName());
        filter.addCategory(GOAudioConstants.CATEGORY_AUDIO_SERVICE);
        // The flag argument exists from API 33; RECEIVER_NOT_EXPORTED keeps other apps' broadcasts
        // from reaching the receiver.
        if (Build.VERSION.SDK_INT >= 33) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(receiver, filter);
        }
    }
}
