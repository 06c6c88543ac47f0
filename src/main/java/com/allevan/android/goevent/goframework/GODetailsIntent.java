/*
 * Builds the intent that opens an object's detail fragment in the modal host, and the argument
 * bundle from which that fragment reads the object's id and type. The detail class is looked up by
 * type, and a type without one gets no intent.
 */
package com.allevan.android.goevent.goframework;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.allevan.android.goevent.derivation.DetailViewConfiguration;
import com.allevan.android.goevent.derivation.FeatureHelper;

/**
 * Opens the detail screen of an object from an activity other than the main one: its detail
 * fragment (DetailViewConfiguration) in the modal host.
 */
public class GODetailsIntent {

    public static final String EXTRA_ID = "com.allevan.android.goevent.extra.GOEVENT_ID";
    public static final String EXTRA_TYPE = "com.allevan.android.goevent.extra.GOEVENT_TYPE";

    /**
     * @param objectType a GOUtils.BaseType
     * @return the intent, or null when objects of that type have no detail screen
     */
    public static Intent createIntent(Context context, int objectType, int id) {
        // For a type t that has a detail class, createIntent(context, t, 42) yields a modal intent
        // whose fragment arguments hold EXTRA_ID 42 and EXTRA_TYPE t.
        final Class<? extends GOFragment> detail = DetailViewConfiguration.getDetailClassForType(objectType);
        return detail != null ? FeatureHelper.createModalFragmentActivity(context, detail, createArgs(objectType, id)) : null;
    }

    /**
     * @return the arguments of the detail fragment of that object
     */
    public static Bundle createArgs(int objectType, int id) {
        final Bundle args = new Bundle();
        args.putInt(EXTRA_ID, id);
        args.putInt(EXTRA_TYPE, objectType);
        return args;
    }
}
