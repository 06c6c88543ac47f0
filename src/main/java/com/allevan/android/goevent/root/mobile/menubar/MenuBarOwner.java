/*
 * Lets fragments reach and restore the menu bar of the activity that hosts them.
 */
package com.allevan.android.goevent.root.mobile.menubar;

/**
 * An activity with a menu bar that its fragments may change.
 */
public interface MenuBarOwner {

    MenuBar getMenuBar();

    /**
     * Puts back the activity's own buttons and hides any center view a fragment showed.
     */
    void resetMenuBar();
}
