/*
 * Compares two bundles by content rather than by identity, recursing into nested bundles.
 */
package com.allevan.android.goevent.gcframework.util;

import android.os.Bundle;

import java.util.Arrays;

public class GCBundleUtils {

    /**
     * @return whether both bundles hold the same keys with equal values (nested bundles and arrays
     * compared by content). Two null bundles are equal.
     */
    public static boolean areBundlesEqual(Bundle a, Bundle b) {
        if (a == null || b == null) {
            return a == b;
        }
        if (!a.keySet().equals(b.keySet())) {
            return false;
        }
        for (String key : a.keySet()) {
            Object va = a.get(key);
            Object vb = b.get(key);
            if (va instanceof Bundle && vb instanceof Bundle) {
                if (!areBundlesEqual((Bundle) va, (Bundle) vb)) {
                    return false;
                }
            } else if (!Arrays.deepEquals(new Object[]{va}, new Object[]{vb})) {
                return false;
            }
        }
        return true;
    }
}
