/*
 * Stand-in for the Facebook SDK's CallbackManager (a sign-in service that cannot be had here).
 * The stand-in shows no login screen, so no activity result ever belongs to it: the
 * LoginManager answers on its own. Only the members the app calls.
 */
package com.facebook;

import android.content.Intent;

public interface CallbackManager {

    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        public static CallbackManager create() {
            return new CallbackManager() {
                @Override
                public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
                    // Always false; the SDK's manager returns true for request codes it handles.
                    return false;
                }
            };
        }
    }
}
