/*
 * Gives the app's activities a default menu bar and access to the application's named services.
 */
package com.allevan.android.goevent.gcframework;

import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ImageView;

import com.allevan.android.goevent.gcframework.drawable.AutoColorDrawableAutoPressed;
import com.allevan.android.goevent.goframework.manager.GOTextManager;
import com.allevan.android.goevent.root.GoeventApplication;
import com.allevan.android.goevent.root.mobile.menubar.MenuBar;

/**
 * Base of the app's activities.
 */
public abstract class GCFragmentActivity extends FragmentActivity {

    /**
     * Puts the menu bar into the layout's toolbar. By default it holds a back button that closes
     * the activity.
     */
    protected void setupMenuBar() {
        // The back button is an ImageView tinted by the "menubar_global" colour key and shown at
        // half opacity while pressed. Its content description, GOTextManager text 100101, gives
        // accessibility services a name for it.
        ImageView backButton = new ImageView(this);
        backButton.setImageDrawable(new AutoColorDrawableAutoPressed(this, "menubar_button_leftarrow", "menubar_global"));
        backButton.setContentDescription(GOTextManager.from(this).getString(100101));
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        new MenuBar(this, backButton, null);
    }

    /**
     * @return the application's service of that name (for example "audio"), or null.
     */
    public Object getGoeventService(String name) {
        // The cast requires the application class to be GoeventApplication; any other class throws
        // ClassCastException.
        return ((GoeventApplication) getApplication()).getGoeventService(name);
    }
}
