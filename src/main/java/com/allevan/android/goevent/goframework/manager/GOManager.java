package com.allevan.android.goevent.goframework.manager;

import android.content.Context;

/**
 * A manager that caches data read from the schedule database or the downloaded files.
 */
public interface GOManager {

    /**
     * Drops the cached data after an update or a language change, so that it is read again.
     */
    void flush(Context context);
}
