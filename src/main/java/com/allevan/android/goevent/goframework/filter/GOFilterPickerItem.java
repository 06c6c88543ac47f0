/*
 * Contract for the entries of a GOFilterList; extending Serializable lets them travel with the
 * list in intents.
 */
package com.allevan.android.goevent.goframework.filter;

import java.io.Serializable;

/**
 * One choice of a filter list, such as a tag.
 */
public interface GOFilterPickerItem extends Serializable {
    /**
     * The row's label, which GOFilterList.getItemText uses for every non-null item.
     */
    String getText();

    /**
     * @return the colour shown beside the text when the list displays item colours, 0 for none
     */
    int getColor();
}
