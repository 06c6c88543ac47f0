/*
 * Supplies the events list: its query constant, its own loader id and the event base type, while
 * AdDataProvider does the loading.
 */
package com.allevan.android.goevent.modules.base.schedule.event;

import android.app.Activity;

import com.allevan.android.goevent.Requests;
import com.allevan.android.goevent.goframework.provider.AdDataProvider;
import com.allevan.android.goevent.goframework.provider.DataProvider;
import com.allevan.android.goevent.goframework.util.GOUtils;

/**
 * Loads the events of the list, filtered by the list's tag formatter.
 */
public class EventsListDataProvider extends AdDataProvider {

    public EventsListDataProvider(Activity activity, DataProvider.DataProviderListener listener) {
        super(activity, listener);
    }

    @Override
    public String getRequest() {
        return Requests.EVENTS_LIST;
    }

    @Override
    public int getLoaderId() {
        // Must differ from the other lists' loader ids so their loaders stay apart.
        return 5;
    }

    @Override
    public int getDefaultObjectType() {
        // Rows are events unless the query says otherwise.
        return GOUtils.BaseType.EVENT;
    }
}
