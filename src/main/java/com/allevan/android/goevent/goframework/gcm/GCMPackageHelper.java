/*
 * Builds the action names that GOGCMRegistrationService compares against. The package prefix keeps
 * them apart from other apps' actions: the package "a.b" gives "a.b.gcm.intent.REGISTER".
 */
package com.allevan.android.goevent.goframework.gcm;

import android.content.Context;

/**
 * Names of the app's own push-registration actions, scoped by its package.
 */
public class GCMPackageHelper {

    public static String getActionRegisterIntentName(Context context) {
        return context.getPackageName() + ".gcm.intent.REGISTER";
    }

    public static String getActionUnregisterIntentName(Context context) {
        return context.getPackageName() + ".gcm.intent.UNREGISTER";
    }
}
