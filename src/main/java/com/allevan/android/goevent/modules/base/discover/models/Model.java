/*
 * Base of every discover grid item, giving the adapter a view type and a stable id.
 */
package com.allevan.android.goevent.modules.base.discover.models;

/**
 * An item of the discover grid. Its internalId is its stable id in the grid.
 */
public abstract class Model {
    /**
     * Kept per item so the grid can match the same item across reloads.
     */
    public int internalId;

    /**
     * @return the item's view type: 0 daily header, 1 cell, 2 festival header, 8 ad
     */
    public abstract int getModelType();
}
