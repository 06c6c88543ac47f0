package com.allevan.android.goevent.goframework;

import android.app.Fragment;
import android.os.Bundle;

import com.allevan.android.goevent.goframework.metrics.GOMetricsNameProvider;

/**
 * An activity that shows the app's fragments.
 */
public interface GOBaseActivity extends GOMetricsNameProvider {

    /**
     * Shows a new fragment of that class with those arguments in place of the current one.
     * @return the new fragment, or null if it could not be shown.
     */
    Fragment replaceFragment(Class<? extends GOFragment> fragmentClass, Bundle args);

    /**
     * @return whether the fragments should draw a plain background, without costly effects.
     */
    boolean onFastBackgroundDrawingRequested();
}
