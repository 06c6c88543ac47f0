/*
 * Shared helpers for the schedule list tests. openFeature marks onboarding as finished and builds
 * a RecordingActivity showing one left-menu feature. topFragment and list reach the list in the
 * fragment container, waitForRows polls until a fresh adapter shows the expected rows, and column
 * reads one value per data row. RecordingActivity captures what pushFragment is asked to show, so
 * tests can check detail navigation without opening the detail screen, unless showsPushed is set.
 */
package com.allevan.android.goevent.modules.base.schedule;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.allevan.android.goevent.R;
import com.allevan.android.goevent.goframework.GOFragment;
import com.allevan.android.goevent.goframework.model.GODatabaseHashMap;
import com.allevan.android.goevent.goframework.util.GOUtils;
import com.allevan.android.goevent.root.mobile.MainMobileActivity;

import org.robolectric.Robolectric;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * Test support: opens a schedule list from the left menu and waits for its background loads.
 */
public final class ScheduleListTestSupport {

    private ScheduleListTestSupport() {}

    /** Records the screen a list opens ([details] makes the detail screens) and the star's notice. */
    public static class RecordingActivity extends MainMobileActivity {
        /**
         * Class and arguments from the last pushFragment call; each push overwrites the previous
         * one.
         */
        public Class<? extends GOFragment> pushedClass;
        public Bundle pushedArgs;
        public boolean favoriteToggledOn;
        /** Whether the screen is really shown too. */
        public boolean showsPushed;

        @Override
        public void pushFragment(GOFragment oldFragment, Class<? extends GOFragment> fragmentClass, Bundle args) {
            pushedClass = fragmentClass;
            pushedArgs = args;
            // Off by default: the push is only recorded and the list stays the top fragment.
            if (showsPushed)
                super.pushFragment(oldFragment, fragmentClass, args);
        }

        @Override
        public void onFavoriteToggledOn() {
            favoriteToggledOn = true;
        }
    }

    /** Starts the activity past its start-up and shows the left-menu feature. */
    public static RecordingActivity openFeature(Context context, String feature) {
        // Marks onboarding finished before the activity is built, so start-up goes straight to the
        // main screen; commit writes synchronously.
        context.getSharedPreferences(GOUtils.SHARED_PREFS, Context.MODE_PRIVATE).edit()
                .putBoolean(GOUtils.getOnBoardingIsFinishedKey(), true).commit();
        final RecordingActivity activity = Robolectric.buildActivity(RecordingActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        // Lets start-up work posted with a delay run before the feature is selected.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        activity.onLeftMenuFeatureSelected(feature);
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    public static Fragment topFragment(MainMobileActivity activity) {
        // Uses the framework FragmentManager, because the lists are android.app.Fragment instances
        // in R.id.fragment.
        return activity.getFragmentManager().findFragmentById(R.id.fragment);
    }

    public static ListView list(Fragment fragment) {
        return (ListView) fragment.getView().findViewById(android.R.id.list);
    }

    /** Lets the background loads finish until the list shows that many rows in another adapter. */
    public static ListView waitForRows(Fragment fragment, int count, ListAdapter previous) throws InterruptedException {
        // 500 rounds of idling plus a 10 ms sleep give the background loads about five seconds of
        // real time before the wait fails.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            // Early on the view, the list or the adapter may still be missing, so each is checked
            // for null.
            final ListView list = fragment.getView() != null ? list(fragment) : null;
            final ListAdapter adapter = list != null ? list.getAdapter() : null;
            // Header views count as adapter items, so they are subtracted; requiring an adapter
            // other than previous makes the wait end only on a new load, not on the old list.
            if (adapter != null && adapter != previous && adapter.getCount() - list.getHeaderViewsCount() == count && list.getVisibility() == View.VISIBLE)
                return list;
            // Sleeps on the test thread so background threads can run; idle only drains the main
            // looper.
            Thread.sleep(10);
        }
        throw new AssertionError("the list never showed " + count + " rows");
    }

    /** @return the column of every row, or its section header when column is null */
    public static List<String> column(ListView list, String column) {
        final List<String> values = new ArrayList<>();
        final ListAdapter adapter = list.getAdapter();
        // Starts past the header views, so every value comes from a data row.
        for (int i = list.getHeaderViewsCount(); i < adapter.getCount(); i++) {
            final GODatabaseHashMap row = (GODatabaseHashMap) adapter.getItem(i);
            // With a null column the row's section header is read instead; rows without a header
            // give null.
            values.add(column == null ? row.getHeader() : row.getString(column));
        }
        return values;
    }
}
