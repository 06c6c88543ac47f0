package com.allevan.android.goevent.root.mobile;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * The right menu, which lists the favourites in segments. EXTRA_IS_SHOW_MODE tells whether the
 * favourites are shows.
 */
public class RightMenuFragment extends Fragment {

    public static final String EXTRA_IS_RIGHT_MENU = "com.allevan.android.goevent.extras.EXTRA_IS_RIGHT_MENU";
    public static final String EXTRA_IS_SHOW_MODE = "com.allevan.android.goevent.extras.EXTRA_IS_SHOW_MODE";

    private int activeSegment = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new FrameLayout(inflater.getContext());
    }

    /**
     * Selects the segment of that index.
     */
    public void setActiveFragment(int segment) {
        activeSegment = segment;
    }

    /**
     * The first favourite was added: the menu opens to show it.
     */
    public void onFirstComplexFavoriteAdded() {
    }

    public void onOpen() {
    }

    public void onClosed() {
    }
}
