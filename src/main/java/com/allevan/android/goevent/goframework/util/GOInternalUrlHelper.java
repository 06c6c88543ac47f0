/*
 * Resolves an in-app link to a screen intent for the feature named in the link's host. It tries
 * the feature's own activity first and otherwise wraps the feature's fragment in a modal activity.
 */
package com.allevan.android.goevent.goframework.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.allevan.android.goevent.derivation.FeatureHelper;

/**
 * Links into the app: "goevent://&lt;feature&gt;" opens that feature's screen.
 */
public class GOInternalUrlHelper {

    public static final String SCHEME = "goevent";

    /**
     * @return the intent that opens the screen the link names: the feature's activity, or its
     * fragment in a modal activity; null when the link is not internal or names no screen.
     */
    public static Intent getIntent(Context context, String url) {
        if (url == null) {
            return null;
        }
        Uri uri = Uri.parse(url);
        if (!SCHEME.equalsIgnoreCase(uri.getScheme())) {
            return null;
        }
        String feature = uri.getHost();
        Intent intent = FeatureHelper.getIntentForFeature(context, feature);
        if (intent == null) {
            // Reached only when no activity handles the feature; a feature with neither an
            // activity nor a fragment gives null.
            FeatureHelper.FragmentIntent fragmentIntent = FeatureHelper.getFragmentIntentForFeature(context, feature);
            if (fragmentIntent != null) {
                intent = FeatureHelper.createModalFragmentActivity(context, fragmentIntent.getFragmentClass(), fragmentIntent.args);
            }
        }
        return intent;
    }
}
