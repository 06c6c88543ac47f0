/*
 * Turns a GCM registration broadcast either into a failed state or into a call to
 * GOGCMRegistrationService; the state stays "registering" until that service finishes.
 */
package com.allevan.android.goevent.goframework.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

/**
 * Receives the registration id that GCM gives the app (com.google.android.c2dm.intent.REGISTRATION)
 * and has GOGCMRegistrationService send it to the push server. Without an id the registration
 * failed.
 */
public class GOGCMBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String regId = intent.getStringExtra("registration_id");
        // A missing or empty id means no registration, so the state drops straight from
        // registering to unregistered without contacting the server.
        if (TextUtils.isEmpty(regId)) {
            GCMExtendedRegistrar.setState(context, GCMExtendedRegistrar.STATE_UNREGISTERED);
        } else {
            GCMExtendedRegistrar.startRegistrationService(context, GCMPackageHelper.getActionRegisterIntentName(context), regId);
        }
    }
}
