/*
 * Stand-in for the GCM client's GCMRegistrar (a push service that cannot be had here). The device
 * is registered at once: register gives the app a new registration id, kept in the stand-in's
 * preferences, and hands it to the app as the push service does, with the broadcast
 * com.google.android.c2dm.intent.REGISTRATION (extra "registration_id") sent to the app's own
 * package. No message is ever pushed. Only the members the app calls.
 */
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.UUID;

public final class GCMRegistrar {

    public static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
    public static final String EXTRA_REGISTRATION_ID = "registration_id";

    private static final String PREFS = "com.google.android.gcm";
    private static final String KEY_REGISTRATION_ID = "regId";

    private GCMRegistrar() {}

    private static SharedPreferences getPrefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Registers the app for the senders and broadcasts its new registration id to the app.
     */
    public static void register(Context context, String... senderIds) {
        // Sender ids are ignored and the id is made at once, whereas the real registrar asks the
        // push service and the id arrives later.
        String regId = UUID.randomUUID().toString();
        getPrefs(context).edit().putString(KEY_REGISTRATION_ID, regId).commit();
        context.sendBroadcast(new Intent(ACTION_REGISTRATION)
                .setPackage(context.getPackageName())
                .putExtra(EXTRA_REGISTRATION_ID, regId));
    }

    /**
     * Ends the registration: the app has no registration id any more.
     */
    public static void unregister(Context context) {
        getPrefs(context).edit().remove(KEY_REGISTRATION_ID).commit();
    }

    /**
     * @return the app's registration id, or "" when it is not registered.
     */
    public static String getRegistrationId(Context context) {
        return getPrefs(context).getString(KEY_REGISTRATION_ID, "");
    }
}
