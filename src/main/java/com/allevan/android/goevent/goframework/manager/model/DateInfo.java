/*
 * Holds one day as a Date in a public field that can be changed; Serializable, so it can be passed
 * in a Bundle or an Intent.
 */
package com.allevan.android.goevent.goframework.manager.model;

import java.io.Serializable;
import java.util.Date;

/**
 * A day of the schedule that has shows, as the date picker offers it.
 */
public class DateInfo implements Serializable {
    /** The day, at midnight. */
    public Date date;

    public DateInfo(Date date) {
        this.date = date;
    }
}
