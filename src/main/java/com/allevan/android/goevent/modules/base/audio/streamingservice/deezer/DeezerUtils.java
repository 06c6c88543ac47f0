/*
 * Sorts a Deezer link with three regular expressions and builds the matching Deezer API address.
 * Each pattern is used with matches(), which must cover the whole string, so the leading and
 * trailing ".*" let the domain sit anywhere in a full link. The optional two-character segment
 * allows a localized path such as "fr/".
 */
package com.allevan.android.goevent.modules.base.audio.streamingservice.deezer;

import com.allevan.android.goevent.goframework.audio.GOAudioConstants;
import com.allevan.android.goevent.goframework.util.GOWebServiceUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Sorts Deezer links: a radio (e.g. "deezer.com/radio-30771" or "deezer.com/fr/radio/30771"), an
 * artist's radio (e.g. "deezer.com/artist/27/radio") or anything else, played as a playlist
 * (e.g. "deezer.com/playlist/5"). Group 2 of each pattern is the id.
 */
public class DeezerUtils {

    /**
     * "[-/]" accepts both "radio-30771" and "radio/30771".
     */
    private static final Pattern radioPattern = Pattern.compile(".*deezer\\.com/(\\w{2}/)?radio[-/](\\d+).*");
    private static final Pattern radioArtistPattern = Pattern.compile(".*deezer\\.com/(\\w{2}/)?artist/(\\d+)/radio.*");
    private static final Pattern playlistPattern = Pattern.compile(".*deezer\\.com/(\\w{2}/)?playlist/(\\d+).*");

    private DeezerUtils() {}

    public static boolean isRadioUrl(String url) {
        return url != null && radioPattern.matcher(url).matches();
    }

    public static boolean isRadioArtistUrl(String url) {
        return url != null && radioArtistPattern.matcher(url).matches();
    }

    /**
     * Any link that is neither kind of radio gets the playlist type, even one that computeUrl
     * rejects.
     */
    public static GOAudioConstants.AudioType getAudioType(String url) {
        return isRadioUrl(url) ? GOAudioConstants.AudioType.AudioTypeDeezerLive
                : isRadioArtistUrl(url) ? GOAudioConstants.AudioType.AudioTypeDeezerArtistLive
                : GOAudioConstants.AudioType.AudioTypeDeezerPlaylist;
    }

    /**
     * The Deezer API address of the link's tracks: a radio's, an artist's radio or a playlist's;
     * null for a link that names none of them.
     */
    public static String computeUrl(String url) {
        Matcher matcher;
        // Tried in order: radio, artist radio, playlist. For example "deezer.com/fr/radio/30771"
        // matches the first with group 2 "30771", giving DEEZER_API_BASE + "radio/30771/tracks".
        // Unlike isRadioUrl, this takes no null check, so url must be non-null.
        if ((matcher = radioPattern.matcher(url)).matches()) {
            return GOWebServiceUtils.DEEZER_API_BASE + "radio/" + matcher.group(2) + "/tracks";
        } else if ((matcher = radioArtistPattern.matcher(url)).matches()) {
            // An artist's radio is fetched from ".../artist/{id}/radio", not from a "/tracks"
            // address.
            return GOWebServiceUtils.DEEZER_API_BASE + "artist/" + matcher.group(2) + "/radio";
        } else if ((matcher = playlistPattern.matcher(url)).matches()) {
            return GOWebServiceUtils.DEEZER_API_BASE + "playlist/" + matcher.group(2) + "/tracks";
        }
        return null;
    }
}
