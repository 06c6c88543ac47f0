/*
 * Adds a tappable star to a list cell and keeps it in step with the favourite store of
 * GOFavoriteManager. setObjectInfo binds the cell to one object and shows the stored state. A tap
 * flips that state, writes it back through the manager, redraws the star and tells the listener,
 * but only when the object was just added. The star's selected flag is the only copy of the state
 * that a tap reads, so setObjectInfo has to run first; otherwise a tap writes for id 0 and type 0.
 */
package com.allevan.android.goevent.goframework.widget;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;

import com.allevan.android.goevent.R;
import com.allevan.android.goevent.goframework.manager.GOFavoriteManager;

/**
 * A list row with a star that makes its object a favourite or not.
 */
public class GOListViewCellFavorite extends GOListViewCell implements View.OnClickListener {

    /**
     * Told when the user made the row's object a favourite.
     */
    public interface FavoriteCellListener {
        void onFavoriteAdded();
    }

    /**
     * May be null; onClick checks it before calling.
     */
    private final FavoriteCellListener listener;
    private final ImageView star;
    private int objectId;
    private int objectType;

    public GOListViewCellFavorite(Context context, FavoriteCellListener listener) {
        super(context);
        this.listener = listener;
        star = new ImageView(context);
        star.setId(R.id.list_cell_favorite);
        star.setPadding(dp(12), dp(12), dp(12), dp(12));
        star.setOnClickListener(this);
        final LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER_VERTICAL;
        // The star is added after the children that line already holds, so it sits at the end of
        // the row.
        line.addView(star, params);
    }

    /**
     * Binds the star to an object (id and GOUtils.BaseType).
     */
    public void setObjectInfo(String title, int objectId, int objectType) {
        this.objectId = objectId;
        this.objectType = objectType;
        // The title becomes the star's content description, so accessibility services read the
        // object's name for the button.
        star.setContentDescription(title);
        showState(GOFavoriteManager.from(getContext()).isFavorite(objectType, objectId));
    }

    private void showState(boolean favorite) {
        // The selected flag must change together with the image, because onClick takes the current
        // state from the flag and not from the image.
        star.setSelected(favorite);
        star.setImageResource(favorite ? R.drawable.list_favorite_on : R.drawable.list_favorite_off);
    }

    @Override
    public void onClick(View v) {
        // The new state is the opposite of what the star shows now, so a cell bound with a
        // favourite object removes it on the first tap.
        final boolean favorite = !star.isSelected();
        GOFavoriteManager.from(getContext()).setFavorite(objectType, objectId, favorite);
        showState(favorite);
        // Removing a favourite tells no one.
        if (favorite && listener != null)
            listener.onFavoriteAdded();
    }
}
