/*
 * Keeps the user's favourites as "type:id" strings in one string set in the shared preferences and
 * tells registered listeners when that set changes. Reads copy or query the stored set.
 * setFavorite copies it, changes the copy under the manager's lock and writes it back. It then
 * tells a snapshot of the listeners outside the lock, so a listener may add or remove listeners
 * without blocking or disturbing the loop.
 */
package com.allevan.android.goevent.goframework.manager;

import android.content.Context;
import android.content.SharedPreferences;

import com.allevan.android.goevent.goframework.util.GOUtils;
import com.allevan.android.goevent.root.GoeventApplication;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * The user's favourite objects, kept in the "goevent" preferences under GOUtils's favourites key
 * as a set of "type:id" entries (type from GOUtils.BaseType). Listeners hear of every change.
 */
public class GOFavoriteManager {

    /**
     * Told after a favourite was added or removed, on the thread that changed it.
     */
    public interface FavoriteListener {
        void onFavoriteChanged(boolean added);
    }

    private final SharedPreferences preferences;
    private final ArrayList<FavoriteListener> listeners = new ArrayList<>();

    public static GOFavoriteManager from(final Context context) {
        return GoeventApplication.getManager(context, GOFavoriteManager.class, GOFavoriteManager::new);
    }

    private GOFavoriteManager(final Context context) {
        this.preferences = context.getSharedPreferences(GOUtils.SHARED_PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Adding a listener that is already present does nothing, so it is never told twice of one
     * change.
     */
    public synchronized void addFavoriteListener(final FavoriteListener listener) {
        if (!listeners.contains(listener))
            listeners.add(listener);
    }

    public synchronized void removeFavoriteListener(final FavoriteListener listener) {
        listeners.remove(listener);
    }

    public boolean isFavorite(final int objectType, final int objectId) {
        // An empty set stands in when the key is missing, so nothing is a favourite before the
        // first write.
        return preferences.getStringSet(GOUtils.getFavoriteKey(), new HashSet<String>()).contains(entry(objectType, objectId));
    }

    /**
     * @return every favourite as its "type:id" entry
     */
    public Set<String> getFavorites() {
        // Returns a copy, so callers may change it without touching the stored set.
        return new HashSet<>(preferences.getStringSet(GOUtils.getFavoriteKey(), new HashSet<String>()));
    }

    /**
     * @return the ids of the favourites of that type, joined by commas for an SQL IN list
     */
    public String getFavoriteIds(final int objectType) {
        // The colon in the prefix keeps type 4 from matching entries of type 41. For example,
        // {"4:12", "4:7", "2:3"} with type 4 gives "12,7" or "7,12", since set order is not fixed.
        // With none it gives "". An id part that is not an integer makes parseInt throw
        // NumberFormatException.
        final String prefix = objectType + ":";
        final StringBuilder ids = new StringBuilder();
        for (String favorite : getFavorites()) {
            if (favorite.startsWith(prefix))
                ids.append(ids.length() > 0 ? "," : "").append(Integer.parseInt(favorite.substring(prefix.length())));
        }
        return ids.toString();
    }

    /**
     * Adds or removes a favourite, then tells the listeners when that changed anything.
     */
    public void setFavorite(final int objectType, final int objectId, final boolean favorite) {
        final ArrayList<FavoriteListener> toTell;
        synchronized (this) {
            // The stored set must not be modified in place.
            final Set<String> favorites = new HashSet<>(preferences.getStringSet(GOUtils.getFavoriteKey(), new HashSet<String>()));
            // add and remove report whether the set changed, so adding an existing favourite or
            // removing a missing one writes nothing and tells no one.
            final boolean changed = favorite ? favorites.add(entry(objectType, objectId)) : favorites.remove(entry(objectType, objectId));
            if (!changed)
                return;
            // apply updates the in-memory preferences at once and writes to disk in the
            // background, so the next read already sees the new set.
            preferences.edit().putStringSet(GOUtils.getFavoriteKey(), favorites).apply();
            // The listeners are copied while the lock is held, so the loop below sees a fixed list
            // even if listeners change meanwhile.
            toTell = new ArrayList<>(listeners);
        }
        for (FavoriteListener listener : toTell)
            listener.onFavoriteChanged(favorite);
    }

    private static String entry(final int objectType, final int objectId) {
        return objectType + ":" + objectId;
    }
}
