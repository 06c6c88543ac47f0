/*
 * Caches the views of a discover cell so the adapter can bind each row without searching the view
 * tree again. The constructor looks each view up by id once, and the getters hand them out.
 */
package com.allevan.android.goevent.modules.base.discover.holders;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.allevan.android.goevent.R;
import com.allevan.android.goevent.modules.base.discover.views.DiscoverPlayerButton;

/**
 * Cell row holder: the views of discover_cell, looked up once.
 */
public class DiscoverCellHolder extends RecyclerView.ViewHolder {
    private FrameLayout foreground;
    private DiscoverPlayerButton playerButton;
    private ImageView overlay;
    private TextView title;
    private TextView subtitle;
    private ImageView image;
    private View tag;
    private ImageView onAirOverlay;

    /**
     * The casts require the layout's views to have these types, so a mismatch throws
     * ClassCastException when the holder is made. A view missing from the layout leaves its field
     * null.
     */
    public DiscoverCellHolder(View view) {
        super(view);

        foreground = (FrameLayout) view.findViewById(R.id.discover_cell_foreground);
        playerButton = (DiscoverPlayerButton) view.findViewById(R.id.discover_cell_player_button);
        overlay = (ImageView) view.findViewById(R.id.discover_cell_overlay);
        title = (TextView) view.findViewById(R.id.discover_cell_title);
        subtitle = (TextView) view.findViewById(R.id.discover_cell_subtitle);
        image = (ImageView) view.findViewById(R.id.discover_cell_image);
        tag = view.findViewById(R.id.discover_cell_tag);
        onAirOverlay = (ImageView) view.findViewById(R.id.discover_cell_on_air_overlay);
    }

    public FrameLayout getForeground() {
        return foreground;
    }

    public DiscoverPlayerButton getPlayerButton() {
        return playerButton;
    }

    public ImageView getOverlay() {
        return overlay;
    }

    public TextView getTitle() {
        return title;
    }

    public TextView getSubtitle() {
        return subtitle;
    }

    public ImageView getImage() {
        return image;
    }

    /**
     * @return the bar in the colour of the cell's tag
     */
    public View getTag() {
        return tag;
    }

    public ImageView getOnAirOverlay() {
        return onAirOverlay;
    }
}
