/*
 * Keeps one lazily created static session that holds a GODeezer client, built only when the Deezer
 * app id is non-empty; clear() drops it so that the next from() builds a fresh one.
 */
package com.allevan.android.goevent.goframework.util;

import android.content.Context;
import android.text.TextUtils;

import com.allevan.android.goevent.goframework.audio.deezer.GODeezer;

public class GOUserSession {

	private static GOUserSession instance;
	private GODeezer deezer;
	
	private GOUserSession(final Context context) {
		if (!TextUtils.isEmpty("YOUR_DEEZER_APP_ID")) {
			deezer = new GODeezer(context);
		}
	}
	
	public static GOUserSession from(final Context context) {
		if (instance == null) {
			instance = new GOUserSession(context.getApplicationContext());
		}
		
		return instance;
	}
	
	public static void clear() {
		instance = null;
	}
	
	/**
	 * Null when the session was built without a Deezer app id.
	 */
	public GODeezer getGCDeezer() {
		return deezer;
	}
	
}
