package com.allevan.android.goevent.goframework.provider;

import android.app.Activity;

/**
 * A DataProvider for the lists that show GOAdSimpleArrayAdapter rows.
 */
public abstract class AdDataProvider extends DataProvider {

    public AdDataProvider(Activity activity, DataProviderListener dataProviderListener) {
        super(activity, dataProviderListener);
    }
}
