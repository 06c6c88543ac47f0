/*
 * Finds the app's images by name and shows object photos in views. Design images come from a
 * downloaded folder first, then from the bundled assets. They are marked as drawn for extra-high
 * density, so BitmapDrawable scales them to the screen. Object photos share one naming scheme,
 * built by getImageName, for both downloaded files and host URLs. setObjectImage loads such a
 * photo with Picasso from the local file when it exists, else from the images host. The
 * coloured-drawable methods wrap a design image in an AutoColorDrawable.
 */
package com.allevan.android.goevent.goframework.manager;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.widget.ImageView;

import com.allevan.android.goevent.gcframework.drawable.AutoColorDrawable;
import com.allevan.android.goevent.goframework.util.GOFileUtils;
import com.allevan.android.goevent.goframework.util.GOWebServiceUtils;
import com.allevan.android.goevent.root.GoeventApplication;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

/**
 * The app's images by name. A design image is first looked for in the over-the-air design
 * folder, then among the bundled assets (Design/&lt;name&gt;.png). Design images are drawn for
 * extra-high density screens and scaled to the screen's.
 */
public class GOImageManager {

    private static final String PNG = ".png";

    private final Context context;

    private GOImageManager(Context context) {
        // The context is kept for the life of the shared instance and is used to reach files,
        // assets, resources, Picasso and GOColorManager.
        this.context = context;
    }

    public static GOImageManager from(Context context) {
        return GoeventApplication.getManager(context, GOImageManager.class, GOImageManager::new);
    }

    /**
     * @return the design image of that name, or null if there is none.
     */
    public Bitmap getDesignBitmap(String name) {
        File file = new File(GOFileUtils.getDesignPath(context), name + PNG);
        // A downloaded file that exists but fails to decode also falls through to the bundled
        // asset.
        if (file.isFile()) {
            Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
            if (bitmap != null) {
                return bitmap;
            }
        }
        // A missing asset makes open throw IOException, which yields null. decodeStream can also
        // return null for data it cannot read.
        try (InputStream in = context.getAssets().open(GOFileUtils.DESIGN + "/" + name + PNG)) {
            return BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * @return the design image of that name, or null if there is none.
     */
    public Drawable getDesignDrawable(String name) {
        Bitmap bitmap = getDesignBitmap(name);
        if (bitmap == null) {
            return null;
        }
        // Marking the bitmap as 320 dpi makes BitmapDrawable scale it by screen density over 320.
        // For example, a 96 px wide image shows 48 px wide on a 160 dpi screen.
        bitmap.setDensity(DisplayMetrics.DENSITY_XHIGH);
        return new BitmapDrawable(context.getResources(), bitmap);
    }

    /**
     * @return the image of that name (a design image), or null if there is none.
     */
    public Drawable getImageDrawable(String name) {
        return getDesignDrawable(name);
    }

    /** Kinds of object photos. */
    public enum PhotoType { THUMBNAIL, DISCOVER, DETAIL }

    /** Which photo of an object. */
    public enum PhotoNumber { PHOTO_1 }

    /**
     * @return the object's photo downloaded into the Images folder, named
     * &lt;type&gt;_&lt;objectType&gt;_&lt;objectId&gt;_&lt;photoSuffix&gt;_&lt;number&gt;&lt;extra&gt;.jpg
     * (e.g. thumbnail_4_12_a1_1.jpg), or null if there is none.
     */
    public Bitmap getLocalImage(PhotoType type, int objectType, int objectId, String photoSuffix, PhotoNumber number, String extra) {
        File file = new File(GOFileUtils.getImagesPath(context), getImageName(type, objectType, objectId, photoSuffix, number, extra) + ".jpg");
        return file.isFile() ? BitmapFactory.decodeFile(file.getAbsolutePath()) : null;
    }

    private static String getImageName(PhotoType type, int objectType, int objectId, String photoSuffix, PhotoNumber number, String extra) {
        // Locale.US keeps the lowercased type name and the digits in ASCII on every device locale.
        // The photo number is its ordinal plus one. For example, DETAIL, 2, 5, "b", PHOTO_1, ""
        // gives "detail_2_5_b_1".
        return String.format(Locale.US, "%s_%d_%d_%s_%d%s",
                type.name().toLowerCase(Locale.US), objectType, objectId, photoSuffix, number.ordinal() + 1, extra);
    }

    /**
     * Shows the object's square discover photo in the view.
     */
    public void setDiscoverImage(ImageView view, int objectType, int objectId, String photoSuffix) {
        setObjectImage(view, PhotoType.DISCOVER, objectType, objectId, photoSuffix);
    }

    /**
     * Shows the object's wide photo, as the detail screen's header has it, in the view.
     */
    public void setDetailViewImage(ImageView view, int objectType, int objectId, String photoSuffix) {
        setObjectImage(view, PhotoType.DETAIL, objectType, objectId, photoSuffix);
    }

    /**
     * Shows the object's photo: the one downloaded into the Images folder, else the one of the
     * images host (GOWebServiceUtils.S3_IMAGE_SCHEDULE, by the same name). The view is emptied
     * first and stays so when the object has no photo or it cannot be had.
     */
    private void setObjectImage(ImageView view, PhotoType type, int objectType, int objectId, String photoSuffix) {
        // Cancelling first stops an earlier load for a reused view from landing after this one.
        // Clearing the drawable keeps the previous object's photo from showing while this one
        // loads or when there is none.
        Picasso.with(context).cancelRequest(view);
        view.setImageDrawable(null);
        // Without a suffix the object has no photo, so no name is built and the view stays empty.
        if (TextUtils.isEmpty(photoSuffix)) {
            return;
        }
        // The extra part is always empty here, so the local file and the host URL share the same
        // base name.
        String name = getImageName(type, objectType, objectId, photoSuffix, PhotoNumber.PHOTO_1, "");
        File file = new File(GOFileUtils.getImagesPath(context), name + ".jpg");
        if (file.isFile()) {
            Picasso.with(context).load(file).into(view);
        } else {
            Picasso.with(context).load(String.format(Locale.US, GOWebServiceUtils.S3_IMAGE_SCHEDULE, name)).into(view);
        }
    }

    /**
     * @return the design image painted in the colour of colorKey, and of pressedColorKey while
     * pressed.
     */
    public Drawable getDesignColoredDrawable(String name, String colorKey, String pressedColorKey) {
        // The keys are handed to AutoColorDrawable as they are, unlike the overload below, which
        // resolves them to colours at once.
        return new AutoColorDrawable(context, name, pressedColorKey, colorKey);
    }

    /**
     * @return the design image painted in the colours of the keys, combined with the image by
     * the mode.
     */
    public Drawable getDesignColoredDrawable(String name, String colorKey, String pressedColorKey, String disabledColorKey, PorterDuff.Mode mode) {
        GOColorManager colors = GOColorManager.from(context);
        // The colours are read from GOColorManager when the drawable is made, so a later colour
        // change does not reach this drawable.
        return new AutoColorDrawable(context, name, colors.getColor(colorKey), colors.getColor(pressedColorKey), colors.getColor(disabledColorKey), mode);
    }
}
