/*
 * Keeps one flag that only the two callbacks change. It starts false, so a new or recreated
 * instance reads as inactive until the host calls onFragmentActive.
 */
package com.allevan.android.goevent.gcframework;

import android.app.Fragment;

/**
 * A fragment that knows whether it is the one the user works with: the host activity tells it
 * when it gains focus (shown, a drawer closed) and when it loses it (a drawer opened, replaced).
 */
public class GCFragment extends Fragment {

    private boolean fragmentActive = false;

    public void onFragmentActive() {
        fragmentActive = true;
    }

    public void onFragmentInactive() {
        fragmentActive = false;
    }

    public boolean isFragmentActive() {
        return fragmentActive;
    }
}
