/*
 * Reports the screen to GOMetricsManager, under the subclass's getMetricsViewName, each time the
 * activity comes to the front.
 */
package com.allevan.android.goevent.goframework;

import com.allevan.android.goevent.gcframework.GCFragmentActivity;
import com.allevan.android.goevent.goframework.manager.GOMetricsManager;
import com.allevan.android.goevent.goframework.metrics.GOMetricsNameProvider;

/**
 * Base of the app's activities other than the main one: each time it comes to the front it
 * sends its view to the metrics.
 */
public abstract class GOFragmentActivity extends GCFragmentActivity implements GOMetricsNameProvider {

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so returning from another screen counts as a new view.
        GOMetricsManager.from(this).sendView(getMetricsViewName());
    }
}
