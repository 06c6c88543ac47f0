/*
 * Chooses the fragment class that shows an object in detail from the object's base type; events,
 * artists and venues all share DetailFragment.
 */
package com.allevan.android.goevent.derivation;

import com.allevan.android.goevent.goframework.GOFragment;
import com.allevan.android.goevent.goframework.util.GOUtils;
import com.allevan.android.goevent.modules.base.detail.DetailFragment;

/**
 * The screens that show an object in detail, by object type (GOUtils.BaseType).
 */
public class DetailViewConfiguration {

    /**
     * @return the fragment that shows an object of that type in detail, or null if there is none.
     */
    public static Class<? extends GOFragment> getDetailClassForType(int type) {
        switch (type) {
            case GOUtils.BaseType.EVENT:
            case GOUtils.BaseType.ARTIST:
            case GOUtils.BaseType.VENUE:
                return DetailFragment.class;
            // Any other type gives null, so a caller must check the result before opening a detail
            // screen.
            default:
                return null;
        }
    }
}
