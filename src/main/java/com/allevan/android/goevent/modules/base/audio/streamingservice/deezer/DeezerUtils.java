package com.allevan.android.goevent.modules.base.audio.streamingservice.deezer;

import java.util.regex.Pattern;

/**
 * Sorts Deezer links: a radio (e.g. "deezer.com/radio-30771" or "deezer.com/fr/radio/30771"), an
 * artist's radio (e.g. "deezer.com/artist/27/radio") or anything else.
 */
public class DeezerUtils {

    private static final Pattern radioPattern = Pattern.compile(".*deezer\\.com/(\\w{2}/)?radio[-/]\\d+.*");
    private static final Pattern radioArtistPattern = Pattern.compile(".*deezer\\.com/(\\w{2}/)?artist/\\d+/radio.*");

    private DeezerUtils() {}

    public static boolean isRadioUrl(String url) {
        return url != null && radioPattern.matcher(url).matches();
    }

    public static boolean isRadioArtistUrl(String url) {
        return url != null && radioArtistPattern.matcher(url).matches();
    }
}
