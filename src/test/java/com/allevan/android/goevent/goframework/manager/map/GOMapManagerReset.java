/*
 * Sets GOMapManager's static instance to null by reflection, so the next GOMapManager.from builds
 * a manager on the current test's application.
 */
package com.allevan.android.goevent.goframework.manager.map;

import java.lang.reflect.Field;

/**
 * Test support: Robolectric keeps static fields from test to test, so a test that reads the maps
 * first drops the manager an earlier test built on its own application.
 */
public final class GOMapManagerReset {

    private GOMapManagerReset() {}

    public static void reset() throws Exception {
        final Field instance = GOMapManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }
}
