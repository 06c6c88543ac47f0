/*
 * Folds a single character to an unaccented capital.
 */
package com.allevan.android.goevent.gcframework.util;

import java.text.Normalizer;

/**
 * String helpers.
 */
public class GCStringUtils {

    /**
     * Upper-cases a character and strips its accent, e.g. 'é' gives 'E'.
     */
    public static char toUpperCaseSansAccent(char c) {
        String decomposed = Normalizer.normalize(String.valueOf(c), Normalizer.Form.NFD);
        // NFD splits an accented letter into the base letter and a combining mark, so the first
        // char is the base letter.
        return Character.toUpperCase(decomposed.charAt(0));
    }
}
