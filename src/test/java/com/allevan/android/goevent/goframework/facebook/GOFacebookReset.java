/*
 * Clears GOFacebook's static instance by reflection and logs the SDK's LoginManager out, so the
 * next use starts with no signed-in user.
 */
package com.allevan.android.goevent.goframework.facebook;

import com.facebook.login.LoginManager;

import java.lang.reflect.Field;

/**
 * Test support: Robolectric keeps static fields from test to test, so a test that signs in drops
 * the GOFacebook an earlier test left (with its listeners) and its stand-in session.
 */
public final class GOFacebookReset {

    private GOFacebookReset() {}

    public static void reset() throws Exception {
        // The field is found by name, so renaming it fails only at run time.
        final Field instance = GOFacebook.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        LoginManager.getInstance().logOut();
    }
}
