/*
 * An immutable list row holding a link's text and the name of its icon image, both set once by the
 * constructor and never checked for null.
 */
package com.allevan.android.goevent.gcframework.widget.item;

import greendroid.widget.item.Item;

/**
 * A link in a list: its name and the name of its icon's design image ("" for none).
 */
public class LinkItem extends Item {

    public final String text;
    public final String drawableName;

    public LinkItem(String text, String drawableName) {
        this.text = text;
        this.drawableName = drawableName;
    }
}
