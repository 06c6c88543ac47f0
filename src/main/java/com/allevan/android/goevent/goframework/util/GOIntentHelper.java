/*
 * Turns a web address into either an in-app web page fragment with its arguments or a view intent
 * handled by another app.
 */
package com.allevan.android.goevent.goframework.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.allevan.android.goevent.derivation.FeatureHelper;
import com.allevan.android.goevent.modules.base.web.WebPageFragment;

/**
 * Intents that show web addresses.
 */
public class GOIntentHelper {

    /**
     * @param encoded whether the address is URL-encoded, as in a "url/&lt;address&gt;" feature
     *                (which holds no '/' that way)
     * @return the fragment that shows the page in the app, or null for an empty address.
     */
    public static FeatureHelper.FragmentIntent getUrlFragmentIntent(Context context, String url, boolean encoded) {
        String address = encoded ? Uri.decode(url) : url;
        // The check runs on the decoded text, so an address that decodes to nothing also gives
        // null.
        if (TextUtils.isEmpty(address)) {
            return null;
        }
        Bundle args = new Bundle();
        // The page fragment reads the address under WebPageFragment.ARGS_URL.
        args.putString(WebPageFragment.ARGS_URL, address);
        return new FeatureHelper.FragmentIntent(WebPageFragment.class, args);
    }

    /**
     * @return the intent that opens the address in the app that handles it (a browser for a web
     * page).
     */
    public static Intent getUrlIntent(Context context, String url) {
        // Nothing is checked here: the address is parsed as given, and which app opens it is left
        // to the system.
        return new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    }
}
