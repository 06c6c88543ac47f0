/*
 * Supplies the view name that GOMetricsComponent sends.
 */
package com.allevan.android.goevent.goframework.metrics;

/**
 * A screen that has a view name for the metrics ("NO_ANALYTICS" sends none).
 */
public interface GOMetricsNameProvider {

    String getMetricsViewName();
}
