/*
 * Wraps the Ad of a discover banner for the grid and passes every query through to it, so the ad
 * field must be set before any getter is called.
 */
package com.allevan.android.goevent.modules.base.discover.models;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.allevan.android.goevent.goframework.util.GOUtils;
import com.allevan.android.goevent.modules.ads.Ad;

/**
 * The banner ad of the discover grid.
 */
public class AdModel extends Model {
    public Ad ad;

    /**
     * Reports the shared ad base type, not one of the DiscoverAdapter view-type constants the
     * other models use.
     */
    @Override
    public int getModelType() {
        return GOUtils.BaseType.AD;
    }

    public Drawable getAdBanner(Context context) {
        return ad.getImage(context);
    }

    public String getAdLink() {
        return ad.getLink();
    }

    public int getAdId() {
        return ad.getId();
    }
}
