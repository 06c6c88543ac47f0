/*
 * Builds one horizontal row in code: a 48dp image, a text column taking the leftover width and a
 * wrap-sized frame on the right. Callers fill the views through the getters, and a single
 * right-side view is swapped in only when it differs.
 */
package com.allevan.android.goevent.modules.googlemap;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.allevan.android.goevent.goframework.manager.GOColorManager;

/**
 * A venue row of the map: its image, its title and subtitle, and a view on the right (the
 * right accessory).
 */
public class GoogleMapFooterCell extends LinearLayout {

    /** A photo fills the image's square; a tag image is shown whole, centred. */
    public enum ImageMode { Photo, Tag }

    private final ImageView image;
    private final TextView title;
    private final TextView subtitle;
    /**
     * Holds at most one child, the current right-side view.
     */
    private final FrameLayout rightAccessory;

    public GoogleMapFooterCell(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        // 8dp, also used between the image and the texts.
        final int padding = dp(8);
        setPadding(padding, padding, padding, padding);

        image = new ImageView(context);
        addView(image, new LayoutParams(dp(48), dp(48)));

        final LinearLayout texts = new LinearLayout(context);
        texts.setOrientation(VERTICAL);
        texts.setPadding(padding, 0, padding, 0);
        // Width 0 with weight 1 makes the texts take all width the image and accessory leave.
        addView(texts, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        title = new TextView(context);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        subtitle = new TextView(context);
        for (TextView text : new TextView[]{title, subtitle}) {
            // Normal and pressed colours, so the texts change when the row is pressed.
            text.setTextColor(GOColorManager.from(context).getColorStateList("list_cell_text", "list_cell_text_pressed"));
            texts.addView(text);
        }

        rightAccessory = new FrameLayout(context);
        addView(rightAccessory, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        // Rows start in photo mode until told otherwise.
        setImageMode(ImageMode.Photo);
    }

    private int dp(int value) {
        // dp to pixels for this screen; the cast drops the fraction, e.g. 8dp at 2.625 density
        // gives 21 px.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    public TextView getTitleView() {
        return title;
    }

    public TextView getSubtitle() {
        return subtitle;
    }

    public ImageView getImageView() {
        return image;
    }

    public void setImageMode(ImageMode mode) {
        image.setScaleType(mode == ImageMode.Tag ? ImageView.ScaleType.CENTER_INSIDE : ImageView.ScaleType.CENTER_CROP);
    }

    /**
     * @return the view on the right, or null
     */
    public View getRightAccessoryLayout() {
        // getChildAt returns null when the frame is empty.
        return rightAccessory.getChildAt(0);
    }

    public void setRightAccessoryView(View view) {
        // Re-adding the same view is skipped, so a repeat bind does not detach and re-attach it.
        if (view != getRightAccessoryLayout()) {
            // Clears the old view first so the frame keeps one child.
            rightAccessory.removeAllViews();
            rightAccessory.addView(view);
        }
    }
}
