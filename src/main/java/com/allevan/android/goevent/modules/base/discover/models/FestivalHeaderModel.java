/*
 * Holds the design image name of the festival header row of the discover grid.
 */
package com.allevan.android.goevent.modules.base.discover.models;

import com.allevan.android.goevent.modules.base.discover.DiscoverAdapter;

/**
 * The festival's header image, a design image.
 */
public class FestivalHeaderModel extends Model {
    public String imageName;

    /**
     * Maps this header to its own view type in DiscoverAdapter.
     */
    @Override
    public int getModelType() {
        return DiscoverAdapter.FESTIVAL_HEADER_TYPE;
    }
}
