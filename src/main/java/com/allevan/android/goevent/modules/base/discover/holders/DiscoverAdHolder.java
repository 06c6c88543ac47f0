/*
 * Holds the banner image and foreground frame of one discover-list ad row. Both are looked up once
 * from the row view, so a RecyclerView adapter can reuse them through the getters without repeated
 * findViewById calls.
 */
package com.allevan.android.goevent.modules.base.discover.holders;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.allevan.android.goevent.R;

public class DiscoverAdHolder extends RecyclerView.ViewHolder {
    private ImageView bannerSpace;
    private FrameLayout foreground;

    public DiscoverAdHolder(View view) {
        super(view);

        bannerSpace = (ImageView) view.findViewById(R.id.banner_ad);
        foreground = (FrameLayout) view.findViewById(R.id.banner_ad_foreground);
    }

    public ImageView getBannerSpace() {
        return bannerSpace;
    }

    public FrameLayout getForeground() {
        return foreground;
    }
}
