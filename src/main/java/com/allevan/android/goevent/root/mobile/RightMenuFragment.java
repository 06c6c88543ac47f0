/*
 * Shows the favourites in a list fed by a DataProvider, whose query is built from the favourite
 * ids held by GOFavoriteManager. onCreate sets up the adapter and provider and subscribes to
 * favourite changes. onCreateView adds a hidden reminder line above the list and runs the first
 * load. Each later favourite change or drawer opening runs the provider again, and onDestroy
 * removes the listener added in onCreate.
 */
package com.allevan.android.goevent.root.mobile;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.allevan.android.goevent.Requests;
import com.allevan.android.goevent.gcframework.util.GCDateUtils;
import com.allevan.android.goevent.goframework.manager.GOAlertManager;
import com.allevan.android.goevent.goframework.manager.GOColorManager;
import com.allevan.android.goevent.goframework.manager.GOFavoriteManager;
import com.allevan.android.goevent.goframework.manager.GOTextManager;
import com.allevan.android.goevent.goframework.model.GODatabaseHashMap;
import com.allevan.android.goevent.goframework.provider.DataProvider;
import com.allevan.android.goevent.goframework.util.GOUtils;
import com.allevan.android.goevent.goframework.widget.adapter.GODetailArrayAdapter;
import com.allevan.android.goevent.goframework.widget.sort.GOSortOrderView;

import java.util.Locale;

/**
 * The right menu, which lists the favourites in segments. EXTRA_IS_SHOW_MODE tells whether the
 * favourites are shows. The menu has one segment, the favourites: the scheduled ones first, each
 * show with its day and time, then the favourites without a show. The list follows the changes of
 * the favourites, and a row tap opens the detail of its object.
 */
public class RightMenuFragment extends Fragment implements GOFavoriteManager.FavoriteListener {

    public static final String EXTRA_IS_RIGHT_MENU = "com.allevan.android.goevent.extras.EXTRA_IS_RIGHT_MENU";
    public static final String EXTRA_IS_SHOW_MODE = "com.allevan.android.goevent.extras.EXTRA_IS_SHOW_MODE";

    /**
     * Created in onCreate on the main thread, so runnables posted to it run on the main thread.
     */
    private final Handler handler = new Handler();
    private DataProvider provider;
    private GODetailArrayAdapter adapter;
    private ListView list;
    private TextView reminderHint;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read once: the provider's query keeps this value for the fragment's life. Missing
        // arguments mean the event and artist mode.
        final boolean showMode = getArguments() != null && getArguments().getBoolean(EXTRA_IS_SHOW_MODE);
        adapter = new GODetailArrayAdapter(getActivity(), handler) {
            @Override
            protected String getCellSubtitle2(GODatabaseHashMap item) {
                // The second subtitle is the start-to-end range built from the row's date and time
                // fields.
                return GCDateUtils.formatWith(getContext(), item.getDate("DateStart"), item.getTime("TimeStart"),
                        item.getDate("DateEnd"), item.getTime("TimeEnd"));
            }
        };
        provider = new DataProvider(getActivity(), adapter) {
            @Override
            public int getDefaultObjectType() {
                return -1;
            }

            @Override
            public int getLoaderId() {
                return 12;
            }

            @Override
            public String getRequest() {
                final GOFavoriteManager favorites = GOFavoriteManager.from(activity);
                if (showMode) {
                    // Show mode fills the retro-compatible request with only the SHOW favourite
                    // ids. Otherwise the request gets the event and artist base types and then the
                    // ids of each, in that order, so the arguments must match the format string's
                    // placeholders.
                    return String.format(Locale.US, Requests.RIGHT_MENU_RETROCOMPATIBLE, favorites.getFavoriteIds(GOUtils.BaseType.SHOW));
                }
                return String.format(Locale.US, Requests.RIGHT_MENU, GOUtils.BaseType.EVENT, GOUtils.BaseType.ARTIST,
                        favorites.getFavoriteIds(GOUtils.BaseType.EVENT), favorites.getFavoriteIds(GOUtils.BaseType.ARTIST));
            }
        };
        // The queries hold their own order.
        provider.setSortOrder(new GOSortOrderView.GOSortOrderItem(100103, ""));
        // Paired with removeFavoriteListener in onDestroy.
        GOFavoriteManager.from(getActivity()).addFavoriteListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final Context context = inflater.getContext();
        final LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);

        reminderHint = new TextView(context);
        // Converts 8 dp to pixels: a density of 2.0 gives 16 px on each side.
        final int padding = (int) (8 * getResources().getDisplayMetrics().density);
        reminderHint.setPadding(padding, padding, padding, padding);
        reminderHint.setTextColor(GOColorManager.from(context).getColor("barcontainer_text"));
        reminderHint.setBackgroundColor(GOColorManager.from(context).getColor("barcontainer_background"));
        // Hidden until the first complex favourite is added, and hidden again when the drawer
        // closes.
        reminderHint.setVisibility(View.GONE);
        layout.addView(reminderHint);

        list = new ListView(context);
        list.setAdapter(adapter);
        // The adapter is also the click listener, and it opens the detail of the tapped row.
        list.setOnItemClickListener(adapter);
        layout.addView(list, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // Loads the favourites each time the view is built, not only on changes.
        provider.run();
        return layout;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        GOFavoriteManager.from(getActivity()).removeFavoriteListener(this);
    }

    @Override
    public void onFavoriteChanged(boolean added) {
        // The change may come from another thread; the loader starts on this one.
        handler.post(provider);
    }

    /**
     * Selects the segment of that index; the favourites (0) show from their first row.
     */
    public void setActiveFragment(int segment) {
        // Other segment indexes do nothing. Before the view exists the list is null and the call
        // is ignored.
        if (segment == 0 && list != null) {
            list.setSelection(0);
        }
    }

    /**
     * The first favourite was added: the menu opens to show it, over a line that tells when its
     * shows will be reminded, or that the notifications are off.
     */
    public void onFirstComplexFavoriteAdded() {
        final Context context = getActivity();
        final GOAlertManager alerts = GOAlertManager.from(context);
        final GOTextManager texts = GOTextManager.from(context);
        // With alerts on, the line joins text 51802, a colon and text 104919, which is filled with
        // the lead time described by getStringAlertTimeBefore. With alerts off, the line is text
        // 104909 alone.
        reminderHint.setText(alerts.areAlertsEnabled()
                ? texts.getString(51802) + ": " + String.format(texts.getString(104919), GOAlertManager.getStringAlertTimeBefore(context, alerts.getAlertTimeBefore()))
                : texts.getString(104909));
        reminderHint.setVisibility(View.VISIBLE);
    }

    /**
     * The drawer opened: the list is read again, so that the shows of the schedule in use show.
     */
    public void onOpen() {
        provider.run();
    }

    public void onClosed() {
        // Hides the reminder line, so it shows again only on the next call to
        // onFirstComplexFavoriteAdded.
        reminderHint.setVisibility(View.GONE);
    }
}
