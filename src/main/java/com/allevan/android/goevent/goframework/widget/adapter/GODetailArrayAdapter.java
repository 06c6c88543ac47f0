/*
 * Holds the rows a DataProvider delivers and opens a detail screen when one is tapped. Each
 * successful load replaces every row, and a failed load empties the list, so the list never mixes
 * results from two loads. When the adapter is registered as the list's item click listener, a tap
 * builds a detail intent from the row's base type and its ObjectId column, and starts it only when
 * an intent comes back.
 */
package com.allevan.android.goevent.goframework.widget.adapter;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;

import com.allevan.android.goevent.goframework.GODetailsIntent;
import com.allevan.android.goevent.goframework.model.GODatabaseHashMap;
import com.allevan.android.goevent.goframework.provider.DataProvider;
import com.allevan.android.goevent.goframework.util.GOUtils;

import java.util.ArrayList;

/**
 * Shows the rows a DataProvider loads, and on a tap opens the detail of the row's object (its
 * type and its ObjectId column).
 */
public class GODetailArrayAdapter extends GOAdSimpleArrayAdapter implements DataProvider.DataProviderListener, AdapterView.OnItemClickListener {

    public GODetailArrayAdapter(Context context, Handler handler) {
        // Starts with no rows. The parent class gives it its own empty ArrayList, which clear and
        // addAll then fill.
        super(context, null, handler);
    }

    @Override
    public void onDataLoaded(ArrayList<GOUtils.BaseType> data) {
        // Clearing before adding keeps rows from an earlier load from staying in the list.
        clear();
        addAll(data);
    }

    @Override
    public void onDataLoadedWithError() {
        clear();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The cast expects every clicked row to be a GODatabaseHashMap. Any other BaseType that
        // reached this point would throw ClassCastException.
        final GODatabaseHashMap item = (GODatabaseHashMap) getItem(position);
        final Intent intent = GODetailsIntent.createIntent(getContext(), item.getBaseType(), item.getInt("ObjectId"));
        // When no intent is built for this type and id, the tap does nothing.
        if (intent != null) {
            getContext().startActivity(intent);
        }
    }
}
