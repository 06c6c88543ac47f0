/*
 * Adds to GCFragment a way to rebuild the fragment's own view in place.
 */
package com.allevan.android.goevent.goframework;

import com.allevan.android.goevent.gcframework.GCFragment;

/**
 * Base of the screens the main activity shows. Subclasses need a public no-argument constructor.
 */
public class GOFragment extends GCFragment {

    /**
     * Reloads the fragment after an over-the-air update changed its data: its view is built
     * again.
     */
    public void refreshAtferOTA() {
        if (isAdded() && getFragmentManager() != null) {
            // Detaching and attaching again tears down and recreates the view while keeping the
            // same instance. commitAllowingStateLoss lets this run even after the activity saved
            // its state, where commit would throw.
            getFragmentManager().beginTransaction().detach(this).attach(this).commitAllowingStateLoss();
        }
    }
}
