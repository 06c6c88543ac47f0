/*
 * Supplies the artists list: its query constant, its own loader id and the artist base type, while
 * AdDataProvider does the loading.
 */
package com.allevan.android.goevent.modules.base.schedule.artist;

import android.app.Activity;

import com.allevan.android.goevent.Requests;
import com.allevan.android.goevent.goframework.provider.AdDataProvider;
import com.allevan.android.goevent.goframework.provider.DataProvider;
import com.allevan.android.goevent.goframework.util.GOUtils;

/**
 * Loads the artists of the list, filtered by the list's tag formatter.
 */
public class ArtistsListProvider extends AdDataProvider {

    public ArtistsListProvider(Activity activity, DataProvider.DataProviderListener listener) {
        super(activity, listener);
    }

    @Override
    public String getRequest() {
        return Requests.ARTISTS_LIST;
    }

    @Override
    public int getLoaderId() {
        // Must differ from the other lists' loader ids so their loaders stay apart.
        return 6;
    }

    @Override
    public int getDefaultObjectType() {
        // Rows are artists unless the query says otherwise.
        return GOUtils.BaseType.ARTIST;
    }
}
