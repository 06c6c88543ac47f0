/*
 * Reports whether a Deezer access token is stored and removes it on disconnect. It reads and
 * writes the app's private shared preferences under the key GOUtils.getDeezer().
 */
package com.allevan.android.goevent.goframework.audio.deezer;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.allevan.android.goevent.goframework.util.GOUtils;

/**
 * The user's Deezer session, kept as its access token in the "goevent" preferences under
 * GOUtils.getDeezer().
 */
public class GODeezer {

    private final SharedPreferences preferences;

    public GODeezer(Context appContext) {
        preferences = appContext.getSharedPreferences(GOUtils.SHARED_PREFS, Context.MODE_PRIVATE);
    }

    public boolean isSessionValid() {
        // A missing key and an empty string both count as no session.
        return !TextUtils.isEmpty(preferences.getString(GOUtils.getDeezer(), null));
    }

    public void disconnectFromDeezer(Activity activity) {
        preferences.edit().remove(GOUtils.getDeezer()).apply();
    }
}
