/*
 * Lets a fragment send its screen-view metric: sendViewMetric asks the name provider for the view
 * name and passes it to the GOMetricsManager of the fragment's activity.
 */
package com.allevan.android.goevent.goframework.metrics;

import android.app.Fragment;

import com.allevan.android.goevent.goframework.manager.GOMetricsManager;

/**
 * Sends the view metric of a fragment under the name the fragment gives.
 */
public class GOMetricsComponent {
    private final Fragment fragment;
    private final GOMetricsNameProvider nameProvider;

    public GOMetricsComponent(Fragment fragment, GOMetricsNameProvider nameProvider) {
        this.fragment = fragment;
        this.nameProvider = nameProvider;
    }

    public void sendViewMetric() {
        // A detached fragment has no activity to get the manager from, so the metric is skipped
        // rather than sent.
        if (fragment.getActivity() != null)
            GOMetricsManager.from(fragment.getActivity()).sendView(nameProvider.getMetricsViewName());
    }
}
