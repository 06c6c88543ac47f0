/*
 * Caches the image and foreground frame of a discover festival header row for a RecyclerView
 * adapter. The constructor also makes the image visible and hides the row's text view, so this
 * header always shows in image mode whatever visibility the layout sets.
 */
package com.allevan.android.goevent.modules.base.discover.holders;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.allevan.android.goevent.R;

public class DiscoverFestivalHeaderHolder extends RecyclerView.ViewHolder {
    private ImageView image;
    private FrameLayout foreground;

    public DiscoverFestivalHeaderHolder(View itemView) {
        super(itemView);

        image = (ImageView) itemView.findViewById(R.id.image);
        image.setVisibility(View.VISIBLE);
        itemView.findViewById(R.id.text).setVisibility(View.GONE);

        foreground = (FrameLayout) itemView.findViewById(R.id.discover_header_foreground);
    }

    public ImageView getImage() {
        return image;
    }

    public FrameLayout getForeground() {
        return foreground;
    }
}
