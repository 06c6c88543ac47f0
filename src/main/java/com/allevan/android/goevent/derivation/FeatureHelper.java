/*
 * Turns a feature name, such as those the left menu configuration lists, into the way to open it.
 * getFragmentIntentForFeature answers for every feature shown as a fragment of the main activity,
 * and getIntentForFeature answers for settings, which opens its own activity. Each returns null
 * for names it does not know, so a name can be opened only if one of them gives a result.
 * createModalFragmentActivity builds an intent that shows a single fragment in a host activity,
 * and first copies the current screen for the blur behind it.
 */
package com.allevan.android.goevent.derivation;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.allevan.android.goevent.gcframework.util.GCBlurEffectUtils;
import com.allevan.android.goevent.goframework.GOBlurModalOneFragmentActivity;
import com.allevan.android.goevent.goframework.GOFragment;
import com.allevan.android.goevent.modules.base.discover.DiscoverFragment;
import com.allevan.android.goevent.modules.base.schedule.artist.ArtistsListFragment;
import com.allevan.android.goevent.modules.base.schedule.event.EventsListFragment;
import com.allevan.android.goevent.modules.base.schedule.show.daily.ShowsDailyListFragment;
import com.allevan.android.goevent.modules.base.schedule.show.full.ShowsFullListFragment;
import com.allevan.android.goevent.modules.base.schedule.venue.VenuesListFragment;
import com.allevan.android.goevent.modules.base.settings.SettingsActivity;
import com.allevan.android.goevent.modules.googlemap.GoogleMapFragment;

/**
 * Maps this app's feature names to the screens that show them: a fragment of the main activity,
 * or an activity.
 */
public class FeatureHelper {

    /**
     * The names are compile-time constants because they serve as case labels in the switches
     * below. Each must stay unique, and a configured name matches only this exact, case-sensitive
     * text.
     */
    public static final String FEATURE_DISCOVER = "discover";
    public static final String FEATURE_ARTISTS = "artists";
    public static final String FEATURE_EVENTS = "events";
    public static final String FEATURE_SHOWS_DAILY = "shows_daily";
    public static final String FEATURE_SHOWS_FULL = "shows_full";
    public static final String FEATURE_VENUES = "venues";
    public static final String FEATURE_MAP = "map";
    public static final String FEATURE_SETTINGS = "settings";

    /**
     * These are the keys of the two extras that createModalFragmentActivity puts on its intent:
     * the fragment's class name and its arguments bundle.
     */
    public static final String EXTRA_FRAGMENT_CLASS = "com.allevan.android.goevent.gcframework.extra.FRAGMENT_CLASS";
    public static final String EXTRA_FRAGMENT_ARGS = "com.allevan.android.goevent.gcframework.extra.FRAGMENT_ARGS";

    /**
     * A fragment class and the arguments it is created with.
     */
    public static class FragmentIntent {
        /**
         * Every FragmentIntent made in this file has null args.
         */
        public Class<? extends GOFragment> fragmentClass;
        public Bundle args;

        public FragmentIntent(Class<? extends GOFragment> fragmentClass, Bundle args) {
            this.fragmentClass = fragmentClass;
            this.args = args;
        }

        public Class<? extends GOFragment> getFragmentClass() {
            return fragmentClass;
        }
    }

    /**
     * @return the fragment that shows the feature in the main activity, or null when the feature
     * has no fragment.
     */
    public static FragmentIntent getFragmentIntentForFeature(Context context, String feature) {
        // Guards the switch, which throws a NullPointerException on a null string.
        if (feature == null) {
            return null;
        }
        switch (feature) {
            case FEATURE_DISCOVER:
                return new FragmentIntent(DiscoverFragment.class, null);
            case FEATURE_ARTISTS:
                return new FragmentIntent(ArtistsListFragment.class, null);
            case FEATURE_EVENTS:
                return new FragmentIntent(EventsListFragment.class, null);
            case FEATURE_SHOWS_DAILY:
                return new FragmentIntent(ShowsDailyListFragment.class, null);
            case FEATURE_SHOWS_FULL:
                return new FragmentIntent(ShowsFullListFragment.class, null);
            case FEATURE_VENUES:
                return new FragmentIntent(VenuesListFragment.class, null);
            case FEATURE_MAP:
                return new FragmentIntent(GoogleMapFragment.class, null);
            // FEATURE_SETTINGS and unknown names end here; getIntentForFeature serves settings
            // instead.
            default:
                return null;
        }
    }

    /**
     * @return the activity intent of a feature that has no fragment, or null.
     */
    public static Intent getIntentForFeature(Context context, String feature) {
        if (feature == null) {
            return null;
        }
        switch (feature) {
            case FEATURE_SETTINGS:
                return new Intent(context, SettingsActivity.class);
            default:
                return null;
        }
    }

    /**
     * An intent that opens the host activity showing one fragment created with the arguments. A
     * copy of the calling activity's screen is kept for a host that blurs it behind the fragment.
     */
    public static Intent createModalFragmentActivity(Context context, Class<? extends Activity> host, Class<? extends Fragment> fragment, Bundle args) {
        // The copy is taken before the intent is built or started, so it shows the calling screen.
        // A Context that is not an Activity has no screen, and nothing is copied.
        if (context instanceof Activity) {
            GCBlurEffectUtils.copyCurrentScreen((Activity) context);
        }
        Intent intent = new Intent(context, host);
        // The fragment is passed by class name, and args may be null.
        intent.putExtra(EXTRA_FRAGMENT_CLASS, fragment.getName());
        intent.putExtra(EXTRA_FRAGMENT_ARGS, args);
        return intent;
    }

    public static Intent createModalFragmentActivity(Context context, Class<? extends Fragment> fragment, Bundle args) {
        return createModalFragmentActivity(context, GOBlurModalOneFragmentActivity.class, fragment, args);
    }
}
