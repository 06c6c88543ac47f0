/*
 * Holds one filter's choices, its title, the label for "all" and the current choice. It travels as
 * a serializable extra to GOFilterPickerActivity and comes back in the result. The picker reads
 * getItems, getItemText and isDisplayItemColor to draw its rows, and records the tapped choice
 * with setCurrentItem.
 */
package com.allevan.android.goevent.goframework.filter;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The choices of one filter and the current choice, handed to the filter picker and back. A null
 * item stands for "no filter".
 */
public class GOFilterList implements Serializable {
    private final String title;
    private final String allItemsLabel;
    private final ArrayList<GOFilterPickerItem> items;
    private GOFilterPickerItem currentItem;
    private boolean displayItemColor = true;

    /**
     * @param allItemsLabel the text of the null item; the title when null
     */
    public GOFilterList(String title, String allItemsLabel, List<GOFilterPickerItem> items) {
        this.title = title;
        this.allItemsLabel = allItemsLabel;
        // Copied into an ArrayList so the field is serializable whatever list the caller passed.
        // The "no filter" row appears only when that list holds a null element.
        this.items = new ArrayList<>(items);
    }

    public String getTitle() {
        return title;
    }

    /**
     * Returns the internal list itself, so changes made through it change this filter.
     */
    public List<GOFilterPickerItem> getItems() {
        return items;
    }

    /**
     * @return the text shown for an item of this list
     */
    public String getItemText(GOFilterPickerItem item) {
        // With the title "Stage" and no allItemsLabel, the null item reads "Stage".
        if (item != null)
            return item.getText();
        return allItemsLabel != null ? allItemsLabel : title;
    }

    public GOFilterPickerItem getCurrentItem() {
        return currentItem;
    }

    public void setCurrentItem(GOFilterPickerItem currentItem) {
        this.currentItem = currentItem;
    }

    public boolean isDisplayItemColor() {
        return displayItemColor;
    }

    public void setDisplayItemColor(boolean displayItemColor) {
        this.displayItemColor = displayItemColor;
    }
}
