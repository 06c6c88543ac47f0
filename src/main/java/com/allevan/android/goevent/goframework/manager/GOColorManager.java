/*
 * Maps the design's colour keys to ARGB ints and builds state-aware drawables and colour lists
 * from them. The whole Colors table is read into a map through GODatabaseCache on first use and
 * re-read after flush. When no pressed colour is given, the automatic one halves the alpha.
 */
package com.allevan.android.goevent.goframework.manager;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.TextUtils;
import android.widget.ListView;

import com.allevan.android.goevent.root.GoeventApplication;

import java.util.HashMap;

/**
 * The colours of the design by key, from the Colors table ('#AARRGGBB' or '#RRGGBB') of the
 * current language's database, read once and kept until flushed. A missing key or a value that
 * is no colour gives 0 (transparent).
 */
public class GOColorManager implements GOManager {

    private static final int[] PRESSED = {android.R.attr.state_pressed};
    /**
     * A negative attribute matches a view that is not enabled.
     */
    private static final int[] DISABLED = {-android.R.attr.state_enabled};
    /**
     * The empty state set matches any state, so it must always be added last as the fallback.
     */
    private static final int[] OTHER = {};

    private final Context context;
    private final GODatabaseCache<HashMap<String, Integer>> colors = new GODatabaseCache<>("SELECT key, value FROM Colors", cursor -> {
        final HashMap<String, Integer> colors = new HashMap<>();
        while (cursor.moveToNext()) {
            // Every value is parsed once while the table is read, so later getColor calls are
            // plain map lookups.
            colors.put(cursor.getString(0), parseColor(cursor.getString(1)));
        }
        return colors;
    });

    public static GOColorManager from(final Context context) {
        return GoeventApplication.getManager(context, GOColorManager.class, GOColorManager::new);
    }

    private GOColorManager(final Context context) {
        this.context = context;
    }

    /**
     * @return the colour of a '#RRGGBB' or '#AARRGGBB' text, 0 for none or other text
     */
    public static int parseColor(final String color) {
        try {
            // An empty or null text gives transparent without calling parseColor.
            return TextUtils.isEmpty(color) ? Color.TRANSPARENT : Color.parseColor(color);
        } catch (IllegalArgumentException e) {
            return Color.TRANSPARENT;
        }
    }

    public int getColor(final String key) {
        // The first call runs the query. Later calls return the cached map until flush.
        final Integer color = this.colors.get(this.context).get(key);
        return color != null ? color : Color.TRANSPARENT;
    }

    /**
     * @return the colour at half its opacity, the pressed colour of a colour that has none
     */
    public static int getAutoPressedColor(final int color) {
        // The unsigned shift keeps alpha positive. For example, 0xFF336699 gets alpha 0xFF / 2 =
        // 0x7F, giving 0x7F336699, while the RGB bits pass unchanged.
        return (color & 0x00FFFFFF) | (((color >>> 24) / 2) << 24);
    }

    /**
     * @return a drawable filled with the normal colour, and with the pressed one while pressed
     */
    public Drawable getStateListColorDrawable(final String normalKey, final String pressedKey) {
        return getStateListColorDrawable(normalKey, pressedKey, null);
    }

    /**
     * @return a drawable filled with the normal colour, the pressed one while pressed and the
     * disabled one, if any, while disabled
     */
    public Drawable getStateListColorDrawable(final String normalKey, final String pressedKey, final String disabledKey) {
        final StateListDrawable drawable = new StateListDrawable();
        if (disabledKey != null) {
            // A StateListDrawable uses the first state that matches, so adding DISABLED first
            // makes a disabled view keep the disabled colour even while pressed.
            drawable.addState(DISABLED, new ColorDrawable(getColor(disabledKey)));
        }
        drawable.addState(PRESSED, new ColorDrawable(getColor(pressedKey)));
        drawable.addState(OTHER, new ColorDrawable(getColor(normalKey)));
        return drawable;
    }

    public ColorStateList getColorStateList(final String normalKey, final String pressedKey) {
        // Pressed must come before the empty fallback, which would otherwise match first.
        return new ColorStateList(new int[][]{PRESSED, OTHER}, new int[]{getColor(pressedKey), getColor(normalKey)});
    }

    /**
     * @return the colour, and pressed the colour at half its opacity
     */
    public ColorStateList getColorStateListWithPressedColor(final String key) {
        final int color = getColor(key);
        return new ColorStateList(new int[][]{PRESSED, OTHER}, new int[]{getAutoPressedColor(color), color});
    }

    /**
     * @return a button background with corners of the radius of the dimension resource, filled
     * with the colour, and pressed with the colour at half its opacity
     */
    public Drawable getButtonRoundedBackgroundDrawableAutoPressed(final String key, final int cornerRadiusResId) {
        final int color = getColor(key);
        // getDimension returns pixels already scaled for the screen density.
        final float radius = this.context.getResources().getDimension(cornerRadiusResId);
        final StateListDrawable drawable = new StateListDrawable();
        // Each state gets its own GradientDrawable, so both share the radius but keep separate
        // colours.
        drawable.addState(PRESSED, roundedRectangle(getAutoPressedColor(color), radius));
        drawable.addState(OTHER, roundedRectangle(color, radius));
        return drawable;
    }

    private static Drawable roundedRectangle(final int color, final float radius) {
        final GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(radius);
        return drawable;
    }

    /**
     * Removes the platform's separator lines between the rows of the list.
     */
    public void removeDefaultListSeparatorColor(final ListView listView) {
        listView.setDivider(null);
        listView.setDividerHeight(0);
    }

    @Override
    public void flush(final Context context) {
        // Only the cached map is dropped. The next getColor reads the table again.
        this.colors.flush();
    }
}
