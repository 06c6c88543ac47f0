/*
 * Decides whether favourites may be shared with friends, and starts FavoritesSyncService when the
 * user's choice must reach the server. Sharing needs two conditions: the feature flag in the app
 * config and the user's own setting. The service starts only when the feature is on, sync was
 * requested and the user is connected through Facebook.
 */
package com.allevan.android.goevent.goframework.manager;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.allevan.android.goevent.goframework.facebook.GOFacebook;
import com.allevan.android.goevent.goframework.util.GOUtils;
import com.allevan.android.goevent.modules.base.favorites.FavoritesSyncService;
import com.allevan.android.goevent.root.GoeventApplication;

/**
 * The user's account on the favourites server, reached through Facebook: whether the app offers
 * favourite sharing with friends (the config "feature_fav_sync"), and whether the user turned it
 * on (kept in the preferences).
 */
public class GOAccountManager {

    private final Context context;

    public static GOAccountManager from(final Context context) {
        // GoeventApplication.getManager receives the class and this constructor, which it uses to
        // create the instance.
        return GoeventApplication.getManager(context, GOAccountManager.class, GOAccountManager::new);
    }

    private GOAccountManager(final Context context) {
        this.context = context;
    }

    private SharedPreferences getPrefs() {
        return context.getSharedPreferences(GOUtils.SHARED_PREFS, Context.MODE_PRIVATE);
    }

    /**
     * A setting for the whole app, independent of the user's choice.
     */
    public boolean isFavoriteSharingActivated() {
        return GOConfigManager.from(context).getBoolean("feature_fav_sync");
    }

    /**
     * False until the user turns sharing on.
     */
    public boolean isFavoriteSharingEnabled() {
        return getPrefs().getBoolean(GOUtils.getShareFavoritesKey(), false);
    }

    /**
     * Turns the user's favourite sharing on or off; with sync, the favourites server learns it at
     * once when the user is connected.
     */
    public void enableFavoriteSharing(final boolean enable, final boolean sync) {
        // The preference is written before the service starts; apply updates the in-memory value
        // at once, so the service reads the new choice.
        getPrefs().edit().putBoolean(GOUtils.getShareFavoritesKey(), enable).apply();
        if (sync && isFavoriteSharingActivated() && GOFacebook.from(context).isConnected()) {
            context.startService(new Intent(context, FavoritesSyncService.class));
        }
    }

    /**
     * Without a Facebook user there is no account to share favourites from.
     */
    public void onFacebookLoggedOff() {
        // sync is false, so no service starts and only the local setting is cleared.
        enableFavoriteSharing(false, false);
    }
}
