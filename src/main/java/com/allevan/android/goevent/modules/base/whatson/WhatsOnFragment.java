/*
 * Loads the what's-on list through a DataProvider whose query depends on the next flag.
 * refreshWhatsOn clears next and runs the provider for shows on during the window. If that comes
 * back empty, onDataLoaded sets next and posts the provider again, now asking for the next show
 * only. The adapter fills the list and opens details on tap; the popup is hidden first.
 */
package com.allevan.android.goevent.modules.base.whatson;

import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.allevan.android.goevent.R;
import com.allevan.android.goevent.Requests;
import com.allevan.android.goevent.gcframework.sqlite.GCSQLiteUtils;
import com.allevan.android.goevent.gcframework.util.GCDateUtils;
import com.allevan.android.goevent.goframework.model.GODatabaseHashMap;
import com.allevan.android.goevent.goframework.provider.DataProvider;
import com.allevan.android.goevent.goframework.util.GOUtils;
import com.allevan.android.goevent.goframework.widget.adapter.GODetailArrayAdapter;
import com.allevan.android.goevent.goframework.widget.sort.GOSortOrderView;

import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * The content of the what's-on popup: the shows on now or within the next three hours, else the
 * next show, each with its venue and its time; a tap opens the detail of its object.
 */
public class WhatsOnFragment extends Fragment implements DataProvider.DataProviderListener {

    /**
     * Set by the popup; null after the activity recreated the fragment.
     */
    private WhatsOnPopup popup;
    /**
     * Built with the fragment, so its posts run on that thread's looper.
     */
    private final Handler handler = new Handler();
    /**
     * Also a Runnable: run loads at once and handler.post loads later.
     */
    private DataProvider provider;
    private GODetailArrayAdapter adapter;
    /** Whether the provider asks for the next show, as none is on within three hours. */
    private boolean next;

    public void setPopup(WhatsOnPopup popup) {
        this.popup = popup;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        adapter = new GODetailArrayAdapter(getActivity(), handler) {
            @Override
            protected String getCellSubtitle(GODatabaseHashMap item) {
                // The venue is the cell's first subtitle.
                return item.getString("VenueTitle");
            }

            @Override
            protected String getCellSubtitle2(GODatabaseHashMap item) {
                // Second subtitle: the show's time range, then its start relative to now, joined
                // by ", ".
                final Date start = item.getDatetime("ShowDateTimeStart");
                return GCDateUtils.formatWith(getContext(), start, item.getTime("ShowTimeStart"), item.getDatetime("ShowDateTimeEnd"),
                        item.getTime("ShowTimeEnd"), new Date()) + ", " + GCDateUtils.whatsonRelativeIntervalFromNow(getContext(), start);
            }
        };
        provider = new DataProvider(getActivity(), this) {
            @Override
            public int getDefaultObjectType() {
                // -1: no default object type.
                return -1;
            }

            @Override
            public int getLoaderId() {
                // A loader id kept apart from the list providers' ids.
                return 11;
            }

            // Read on every load, so now is always the current time and next picks between the two
            // queries.
            @Override
            public String getRequest() {
                // Now, in SQLite datetime form, is put into the where clause.
                final String now = GCSQLiteUtils.sqliteDatetimeString(new Date());
                // The during query has no limit clause; the next query adds WHATSON_LIMIT_NEXT.
                return String.format(Locale.US, Requests.WHATSON,
                        String.format(Locale.US, next ? Requests.WHATSON_WHERE_NEXT : Requests.WHATSON_WHERE_DURING, now),
                        next ? Requests.WHATSON_LIMIT_NEXT : "");
            }
        };
        // The adapter also listens to the provider.
        provider.setListener(adapter);
        // The query holds its own order.
        provider.setSortOrder(new GOSortOrderView.GOSortOrderItem(100102, ""));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The list is built in code; the android.R.id.list id gives it the standard list id.
        final ListView list = new ListView(inflater.getContext());
        list.setId(android.R.id.list);
        list.setBackgroundColor(getResources().getColor(R.color.window_background));
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A fragment the activity restored has no popup set.
                if (popup != null) {
                    popup.setVisibility(View.GONE);
                }
                // The adapter opens the detail of the tapped item.
                adapter.onItemClick(parent, view, position, id);
            }
        });
        // Each new view reloads, so a recreated view does not show old data.
        refreshWhatsOn();
        return list;
    }

    /**
     * Reloads what is on now.
     */
    public void refreshWhatsOn() {
        // A call before onCreate, with no provider yet, does nothing.
        if (provider != null) {
            // Starts from the during query each time.
            next = false;
            provider.run();
        }
    }

    /**
     * With no show on within three hours, the next show is asked for.
     */
    @Override
    public void onDataLoaded(ArrayList<GOUtils.BaseType> data) {
        // The !next check stops after the second query: if no next show exists either, the list
        // stays empty and nothing reloads.
        if (data.isEmpty() && !next) {
            next = true;
            // Posted, so the second load starts after this callback returns.
            handler.post(provider);
        }
    }

    /**
     * Errors leave the list and the flag as they are; nothing is retried.
     */
    @Override
    public void onDataLoadedWithError() {
    }
}
