/*
 * Starts and ends GCM registration and records its progress in preferences. register sets the
 * registering state and asks GCM for an id. GOGCMBroadcastReceiver then hands the id to
 * GOGCMRegistrationService, which posts it to the push server and sets the final state. unregister
 * sets the unregistering state, ends the GCM registration and has the same service tell the push
 * server to forget the id.
 */
package com.allevan.android.goevent.goframework.gcm;

import android.content.Context;
import android.content.Intent;

import com.allevan.android.goevent.goframework.util.GOUtils;
import com.google.android.gcm.GCMRegistrar;

/**
 * Registers the app with GCM and keeps the registration state that the settings show, as the int
 * "state" of the GOUtils.getGCMPrefs() preferences: 0 unregistered, 1 registering, 2 registered,
 * 3 unregistering.
 */
public class GCMExtendedRegistrar {

    public static final String SENDER_ID = "YOUR_GCM_SENDER_ID";
    public static final String EXTRA_REGISTRATION_ID = "com.allevan.android.goevent.extra.REGISTRATION_ID";

    public static final int STATE_UNREGISTERED = 0;
    public static final int STATE_REGISTERING = 1;
    public static final int STATE_REGISTERED = 2;
    public static final int STATE_UNREGISTERING = 3;

    /**
     * Asks GCM for a registration id; GOGCMBroadcastReceiver receives it.
     */
    public static void register(Context context) {
        setState(context, STATE_REGISTERING);
        GCMRegistrar.register(context, SENDER_ID);
    }

    /**
     * Ends the GCM registration and has the push server forget the registration id.
     */
    public static void unregister(Context context) {
        // Read before GCMRegistrar.unregister so the id can still be sent to the push server.
        String regId = GCMRegistrar.getRegistrationId(context);
        setState(context, STATE_UNREGISTERING);
        GCMRegistrar.unregister(context);
        startRegistrationService(context, GCMPackageHelper.getActionUnregisterIntentName(context), regId);
    }

    /**
     * Shared with GOGCMBroadcastReceiver; the action tells GOGCMRegistrationService whether to
     * register or unregister.
     */
    static void startRegistrationService(Context context, String action, String regId) {
        context.startService(new Intent(context, GOGCMRegistrationService.class)
                .setAction(action)
                .putExtra(EXTRA_REGISTRATION_ID, regId));
    }

    /**
     * commit() writes synchronously, so the state is on disk when this returns. The application
     * context lets any caller, including a receiver, reach the same preferences.
     */
    static void setState(Context context, int state) {
        context.getApplicationContext().getSharedPreferences(GOUtils.getGCMPrefs(), Context.MODE_PRIVATE)
                .edit().putInt("state", state).commit();
    }
}
