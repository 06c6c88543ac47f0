/*
 * Resolves the current language index from a stored choice or the device locale, and turns it into
 * a code and a Locale. The codes are read once from resources when the shared instance is built.
 * Changing the language writes the index and then makes the application flush its managers, so
 * their cached data is read again in the new language.
 */
package com.allevan.android.goevent.goframework.manager;

import android.content.Context;

import com.allevan.android.goevent.R;
import com.allevan.android.goevent.goframework.util.GOUtils;
import com.allevan.android.goevent.root.GoeventApplication;

import java.util.Arrays;
import java.util.Locale;

/**
 * The language of the texts and the schedule: an index into R.array.language_code. The user's
 * choice is kept in the "goevent" preferences under GOUtils.getLanguage(); without one, the
 * device's language is taken when the app has it, else the first one.
 */
public class GOLocaleManager {

    private final Context context;
    private final String[] languageCodes;

    public static GOLocaleManager from(final Context context) {
        return GoeventApplication.getManager(context, GOLocaleManager.class, GOLocaleManager::new);
    }

    private GOLocaleManager(final Context context) {
        this.context = context;
        this.languageCodes = context.getResources().getStringArray(R.array.language_code);
    }

    public int getLanguage() {
        // -1 is the default that marks no stored choice. A stored index outside the array is
        // ignored in the same way.
        final int language = this.context.getSharedPreferences(GOUtils.SHARED_PREFS, Context.MODE_PRIVATE).getInt(GOUtils.getLanguage(), -1);
        if (language >= 0 && language < this.languageCodes.length) {
            return language;
        }
        // indexOf gives -1 when the device language is not offered, and max turns that into 0. For
        // example, with codes {"fr", "en"}, a device in English gives 1 and one in German gives 0.
        return Math.max(0, Arrays.asList(this.languageCodes).indexOf(Locale.getDefault().getLanguage()));
    }

    public int getLangSize() {
        return this.languageCodes.length;
    }

    /**
     * @return the ISO code of the current language, e.g. "en"
     */
    public String getLanguageStringCode() {
        return this.languageCodes[getLanguage()];
    }

    public Locale getLocale() {
        return new Locale(getLanguageStringCode());
    }

    /**
     * Keeps the chosen language; the managers then read the texts and data of that language.
     */
    public void setPreferedLanguage(final int language) {
        // commit writes at once rather than in the background, so the choice is stored before the
        // managers are flushed and read it again. No range check is made here; getLanguage ignores
        // an out-of-range value. The cast requires this context to be the GoeventApplication.
        this.context.getSharedPreferences(GOUtils.SHARED_PREFS, Context.MODE_PRIVATE).edit().putInt(GOUtils.getLanguage(), language).commit();
        ((GoeventApplication) this.context).flushManagers();
    }
}
