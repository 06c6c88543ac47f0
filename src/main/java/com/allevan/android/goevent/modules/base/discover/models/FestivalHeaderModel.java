package com.allevan.android.goevent.modules.base.discover.models;

/**
 * The festival's header image, a design image.
 */
public class FestivalHeaderModel extends Model {
    public String imageName;

    @Override
    public int getModelType() {
        return 2;
    }
}
