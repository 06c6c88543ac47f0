/*
 * Maps text ids to strings of the Texts table, loaded into a SparseArray by GODatabaseCache and
 * dropped by flush(). getStringQuantity builds on getString: it splits the stored text at "|" and
 * formats the chosen form with the locale from GOLocaleManager.
 */
package com.allevan.android.goevent.goframework.manager;

import android.content.Context;
import android.util.SparseArray;

import com.allevan.android.goevent.root.GoeventApplication;

/**
 * The texts of the current language, from the Texts table of its database, read once and kept
 * until flushed. A quantity text holds its forms as "one|other".
 */
public class GOTextManager implements GOManager {

    private final Context context;
    private final GODatabaseCache<SparseArray<String>> texts = new GODatabaseCache<>("SELECT _id, value FROM Texts", cursor -> {
        final SparseArray<String> texts = new SparseArray<>();
        while (cursor.moveToNext()) {
            texts.put(cursor.getInt(0), cursor.getString(1));
        }
        return texts;
    });

    public static GOTextManager from(final Context context) {
        return GoeventApplication.getManager(context, GOTextManager.class, GOTextManager::new);
    }

    private GOTextManager(final Context context) {
        this.context = context;
    }

    /**
     * @return the text, or "" when the id is missing
     */
    public String getString(final int textId) {
        // The default passed to SparseArray.get turns an unknown id into "" rather than null.
        return this.texts.get(this.context).get(textId, "");
    }

    /**
     * @return the form for the quantity ("one" for 1, else "other"), formatted with the arguments,
     * e.g. "%d days" with 3 gives "3 days"
     */
    public String getStringQuantity(final int textId, final int quantity, final Object... formatArgs) {
        // The bar is escaped because split takes a regular expression. A text without "|" yields a
        // single form, which is then used for every quantity.
        final String[] forms = getString(textId).split("\\|");
        // E.g. for "%d day|%d days", 1 picks "%d day" while 0 and 3 pick "%d days". The last form
        // is always the "other" one, so any middle forms are ignored.
        final String form = quantity == 1 ? forms[0] : forms[forms.length - 1];
        // String.format writes the numbers in the arguments with the locale from GOLocaleManager.
        return String.format(GOLocaleManager.from(this.context).getLocale(), form, formatArgs);
    }

    @Override
    public void flush(final Context context) {
        this.texts.flush();
    }
}
