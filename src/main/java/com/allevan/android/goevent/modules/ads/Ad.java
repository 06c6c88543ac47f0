/*
 * Describes one ad read from the ads list, and is an immutable value with no setters. getImage
 * decodes the ad's picture on each call. It reads from the installed Pubs folder when the ad is
 * installed, and from the app's assets otherwise. open launches the ad's link, preferring a screen
 * inside the app, and records a click metric only after the launch succeeds. In a list,
 * GOAdSimpleArrayAdapter recognises an ad by its class.
 */
package com.allevan.android.goevent.modules.ads;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.Log;

import com.allevan.android.goevent.goframework.manager.GOMetricsManager;
import com.allevan.android.goevent.goframework.util.GOFileUtils;
import com.allevan.android.goevent.goframework.util.GOIntentHelper;
import com.allevan.android.goevent.goframework.util.GOInternalUrlHelper;
import com.allevan.android.goevent.goframework.util.GOUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * A house ad of the festival, as Pubs/pubs.xml names it: its id, its kind, its image (a file of
 * the same Pubs folder), the link it opens and, for a list ad, its row. In a list it is a row of
 * type AD.
 */
public class Ad implements GOUtils.BaseType {

    /**
     * The row of the discover grid, counted from the festival header, that the banner goes on.
     */
    public static int AD_DISCOVER_ROW_INDEX = 3;

    /**
     * Possible values of type.
     */
    public static final String TYPE_INTERSTITIAL = "interstitial";
    public static final String TYPE_BANNER = "banner";
    public static final String TYPE_LIST = "list";

    private final int id;
    private final String type;
    private final String image;
    private final String link;
    /** For a list ad: the row of the list it sits at. */
    private final int row;
    /** Whether the ad comes from the copy an update installed rather than from the assets. */
    private final boolean installed;

    public Ad(int id, String type, String image, String link, int row, boolean installed) {
        this.id = id;
        this.type = type;
        this.image = image;
        this.link = link;
        this.row = row;
        this.installed = installed;
    }

    public int getId() {
        return id;
    }

    public String getType() {
        return type;
    }

    /**
     * @return the link the ad opens, or null
     */
    public String getLink() {
        return link;
    }

    public int getRow() {
        return row;
    }

    /**
     * @return the ad's image from the Pubs folder its pubs.xml came from, or null if there is none
     */
    public Drawable getImage(Context context) {
        Bitmap bitmap = null;
        if (image != null) {
            // An installed ad reads its image from the path GOFileUtils.getPubResPath gives.
            // Otherwise it reads the asset under getPubResAssetsPath joined with the file name.
            // decodeFile returns null for a missing or undecodable file.
            if (installed) {
                bitmap = BitmapFactory.decodeFile(new File(GOFileUtils.getPubResPath(context), image).getAbsolutePath());
            } else {
                try (InputStream in = context.getAssets().open(GOFileUtils.getPubResAssetsPath() + File.separator + image)) {
                    bitmap = BitmapFactory.decodeStream(in);
                } catch (IOException e) {
                    bitmap = null;
                }
            }
        }
        // The image is decoded again on every call, nothing is cached. The result is null when
        // there is no image name or decoding failed.
        return bitmap != null ? new BitmapDrawable(context.getResources(), bitmap) : null;
    }

    /**
     * Opens the ad's link: its screen in the app, else the app that handles it. Nothing happens
     * for an ad without a link.
     */
    public void open(Context context) {
        if (TextUtils.isEmpty(link)) {
            return;
        }
        try {
            // Links that GOInternalUrlHelper resolves open inside the app. Any other link goes to
            // the URL intent from GOIntentHelper.
            final Intent internalUrlIntent = GOInternalUrlHelper.getIntent(context, link);
            context.startActivity(internalUrlIntent != null ? internalUrlIntent : GOIntentHelper.getUrlIntent(context, link));
            // This runs only if startActivity returned, so a launch that failed is not counted as
            // a click.
            GOMetricsManager.from(context).sendEvent("feature_ad", "clic", String.valueOf(id), null);
        } catch (ActivityNotFoundException e) {
            // The error is logged and swallowed; the caller is not told.
            Log.e(Ad.class.getSimpleName(), "Error opening ad link", e);
        }
    }

    @Override
    public int getBaseType() {
        return AD;
    }
}
