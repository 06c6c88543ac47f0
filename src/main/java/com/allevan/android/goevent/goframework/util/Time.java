/*
 * Millisecond lengths of common units, each built from the previous one: GD_DAY is 24 × 60 × 60 ×
 * 1000 = 86,400,000.
 */
package com.allevan.android.goevent.goframework.util;

/**
 * Durations in milliseconds.
 */
public final class Time {

    public static final long GD_SECOND = 1000L;
    public static final long GD_MINUTE = 60L * GD_SECOND;
    public static final long GD_HOUR = 60L * GD_MINUTE;
    public static final long GD_DAY = 24L * GD_HOUR;

    private Time() {}
}
