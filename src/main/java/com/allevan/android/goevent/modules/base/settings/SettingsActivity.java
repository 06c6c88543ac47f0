/*
 * Hosts SettingsListFragment in a frame built in code and lets the fragment handle the up button
 * and report the metrics view name.
 */
package com.allevan.android.goevent.modules.base.settings;

import android.os.Bundle;
import android.widget.FrameLayout;

import com.allevan.android.goevent.R;
import com.allevan.android.goevent.goframework.GOFragmentActivity;
import com.allevan.android.goevent.goframework.manager.GOTextManager;

/**
 * The settings screen: SettingsListFragment under an action bar whose up button closes it.
 */
public class SettingsActivity extends GOFragmentActivity {

    /**
     * Needed after onCreate for the metrics name; set on both the fresh and the restored path.
     */
    private SettingsListFragment fragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(GOTextManager.from(this).getString(100208));
        getActionBar().setDisplayHomeAsUpEnabled(true);

        FrameLayout frame = new FrameLayout(this);
        // The id must be set before the fragment is added into it, and matches the lookup on
        // restore.
        frame.setId(R.id.fragment);
        setContentView(frame);

        // On recreation the FragmentManager restores the fragment itself; adding another would
        // stack two lists.
        if (savedInstanceState == null) {
            fragment = new SettingsListFragment();
            getFragmentManager().beginTransaction().add(R.id.fragment, fragment).commit();
        } else {
            fragment = (SettingsListFragment) getFragmentManager().findFragmentById(R.id.fragment);
        }
        // The fragment handles the up button.
        fragment.setHasOptionsMenu(true);
    }

    /**
     * Delegates to the fragment, so it depends on onCreate having run.
     */
    @Override
    public String getMetricsViewName() {
        return fragment.getMetricsViewName();
    }
}
