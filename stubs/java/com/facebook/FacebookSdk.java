/*
 * Stand-in for the Facebook SDK's FacebookSdk (a sign-in service that cannot be had here): there
 * is nothing to set up, as the stand-in connects to nothing. Only the members the app calls.
 */
package com.facebook;

import android.content.Context;

public final class FacebookSdk {

    public static void sdkInitialize(Context context) {
    }

    public static void setApplicationId(String applicationId) {
    }
}
