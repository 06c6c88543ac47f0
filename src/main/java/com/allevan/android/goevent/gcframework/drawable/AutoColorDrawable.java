/*
 * Wraps a design image from GOImageManager and tints it with a colour filter that follows the
 * view's drawing state. The colours are fixed at construction. onStateChange picks one of them
 * from the state set, and applyColor sets it only when it differs from the colour in place.
 * Drawing, bounds and alpha are passed on to the wrapped image.
 */
package com.allevan.android.goevent.gcframework.drawable;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import com.allevan.android.goevent.goframework.manager.GOColorManager;
import com.allevan.android.goevent.goframework.manager.GOImageManager;

/**
 * A design image painted in one colour of the colour keys, another while pressed or selected and
 * a third while disabled. A missing design image draws nothing.
 */
public class AutoColorDrawable extends Drawable {

    /**
     * The image is mutated so the colour filter stays on this instance and does not tint other
     * users of the same design image.
     */
    private final Drawable drawable;
    private final int color;
    private final int pressedColor;
    private final int disabledColor;
    private final PorterDuff.Mode mode;
    /**
     * This is the colour of the filter now set. It starts at 0, which is why applyColor also
     * checks for a missing filter.
     */
    private int currentColor;

    public AutoColorDrawable(Context context, String drawableName, String pressedColorKey, String colorKey) {
        this(context, drawableName, GOColorManager.from(context).getColor(colorKey), GOColorManager.from(context).getColor(pressedColorKey));
    }

    protected AutoColorDrawable(Context context, String drawableName, int color, int pressedColor) {
        // With this constructor a disabled image looks the same as a normal one, since color
        // doubles as disabledColor. SRC_IN fills the image's shape with the colour.
        this(context, drawableName, color, pressedColor, color, PorterDuff.Mode.SRC_IN);
    }

    public AutoColorDrawable(Context context, String drawableName, int color, int pressedColor, int disabledColor, PorterDuff.Mode mode) {
        Drawable design = GOImageManager.from(context).getDesignDrawable(drawableName);
        this.drawable = design != null ? design.mutate() : null;
        this.color = color;
        this.pressedColor = pressedColor;
        this.disabledColor = disabledColor;
        this.mode = mode;
        applyColor(color);
    }

    private boolean applyColor(int newColor) {
        // Returns false, which tells the framework no redraw is needed, when there is no image or
        // the colour is already set. The filter check makes the constructor's call set a filter
        // even when the colour is 0.
        if (drawable == null || (newColor == currentColor && drawable.getColorFilter() != null)) {
            return false;
        }
        currentColor = newColor;
        drawable.setColorFilter(new PorterDuffColorFilter(newColor, mode));
        invalidateSelf();
        return true;
    }

    @Override
    public void draw(Canvas canvas) {
        if (drawable != null) {
            drawable.draw(canvas);
        }
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        if (drawable != null) {
            drawable.setBounds(bounds);
        }
    }

    @Override
    public boolean isStateful() {
        return true;
    }

    @Override
    protected boolean onStateChange(int[] state) {
        boolean enabled = false;
        boolean pressed = false;
        for (int s : state) {
            if (s == android.R.attr.state_enabled) {
                enabled = true;
            } else if (s == android.R.attr.state_pressed || s == android.R.attr.state_selected) {
                pressed = true;
            }
        }
        // A state without state_enabled counts as disabled. For example, {enabled, pressed} picks
        // pressedColor, {enabled} picks color, and {pressed} alone picks disabledColor, because
        // disabled wins over pressed.
        return applyColor(!enabled ? disabledColor : pressed ? pressedColor : color);
    }

    @Override
    public int getIntrinsicWidth() {
        // -1 is Drawable's value for no intrinsic size, returned when the design image is missing.
        return drawable != null ? drawable.getIntrinsicWidth() : -1;
    }

    @Override
    public int getIntrinsicHeight() {
        return drawable != null ? drawable.getIntrinsicHeight() : -1;
    }

    @Override
    public void setAlpha(int alpha) {
        if (drawable != null) {
            drawable.setAlpha(alpha);
        }
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        if (drawable != null) {
            drawable.setColorFilter(colorFilter);
        }
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
