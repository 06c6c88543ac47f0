/*
 * Checks GOLinkRecognizer in two steps: how getLinkType sorts raw link strings into LinkType
 * values, and how getIntentHolder turns a type and link into the Intent that opens it. The
 * recognizer instance keeps state between calls until reset(); the static helpers take the
 * application context.
 */
package com.allevan.android.goevent.goframework.util;

import android.content.Intent;
import android.os.Bundle;

import com.allevan.android.goevent.derivation.FeatureHelper;
import com.allevan.android.goevent.goframework.GOBlurModalOneFragmentActivity;
import com.allevan.android.goevent.goframework.audio.GOAudioConstants;
import com.allevan.android.goevent.goframework.util.GOLinkRecognizer.LinkType;
import com.allevan.android.goevent.modules.base.audio.player.AudioPlayerFullFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class GOLinkRecognizerTest {

    private static Intent open(LinkType type, String link) {
        // Only the intent of the holder is used; the name passed is fixed, as no test checks it.
        return GOLinkRecognizer.getIntentHolder(RuntimeEnvironment.getApplication(), type, link, "name").intent;
    }

    @Test
    public void eachKindOfLinkIsRecognised() {
        final GOLinkRecognizer recognizer = new GOLinkRecognizer();
        // The first website seen counts as WEBSITE. A later link on a different host is
        // OTHER_WEBSITE until reset() clears the remembered host, after which that same host
        // counts as WEBSITE.
        assertEquals(LinkType.WEBSITE, recognizer.getLinkType("example.org"));
        assertEquals(LinkType.OTHER_WEBSITE, recognizer.getLinkType("example.net"));
        recognizer.reset();
        assertEquals(LinkType.WEBSITE, recognizer.getLinkType("example.net"));
        // A query string after the video path does not change the type.
        assertEquals(LinkType.YOUTUBE, recognizer.getLinkType("https://youtu.be/x?from=facebook"));
        // A leading plus, spaces, dots and dashes still read as a phone number.
        assertEquals(LinkType.TEL, recognizer.getLinkType("+33 1.23-45"));
        assertEquals(LinkType.MAIL, recognizer.getLinkType("info@example.org"));
        assertEquals(LinkType.SPOTIFY, recognizer.getLinkType("spotify:user:me:playlist:1"));
        // The web form of a Spotify link is not taken as SPOTIFY; only the spotify: URI form is.
        assertEquals(LinkType.UNKNOWN, recognizer.getLinkType("open.spotify.com/show/1"));
        assertEquals(LinkType.DEEZER, recognizer.getLinkType("deezer.com/radio-30771"));
    }

    @Test
    public void eachKindOfLinkOpensItsIntent() {
        assertEquals("http://example.org", open(LinkType.WEBSITE, "example.org").getDataString());
        assertEquals("https://youtu.be/x", open(LinkType.YOUTUBE, "https://youtu.be/x").getDataString());

        final Intent tel = open(LinkType.TEL, " +33 1.23-45 67 ");
        assertEquals(Intent.ACTION_DIAL, tel.getAction());
        // Outer spaces are trimmed and dots and dashes removed, while inner spaces stay: " +33
        // 1.23-45 67 " becomes "tel:+33 12345 67".
        assertEquals("tel:+33 12345 67", tel.getDataString());

        final Intent mail = open(LinkType.MAIL, "info@example.org");
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        // The address goes into EXTRA_EMAIL as a one-element array, not into the intent data.
        assertArrayEquals(new String[]{"info@example.org"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));

        final Intent spotify = open(LinkType.SPOTIFY, "spotify:track:abc");
        // Audio links open AudioPlayerFullFragment inside GOBlurModalOneFragmentActivity, and the
        // raw link is passed as the AUDIO_URL argument.
        assertEquals(GOBlurModalOneFragmentActivity.class.getName(), spotify.getComponent().getClassName());
        assertEquals(AudioPlayerFullFragment.class.getName(), spotify.getStringExtra(FeatureHelper.EXTRA_FRAGMENT_CLASS));
        assertEquals("spotify:track:abc", spotify.getBundleExtra(FeatureHelper.EXTRA_FRAGMENT_ARGS).getString("com.allevan.android.goevent.args.AUDIO_URL"));

        final Bundle deezer = open(LinkType.DEEZER, "deezer.com/artist/27/radio").getBundleExtra(FeatureHelper.EXTRA_FRAGMENT_ARGS);
        assertEquals(GOAudioConstants.AudioType.AudioTypeDeezerArtistLive, deezer.getSerializable("com.allevan.android.goevent.args.AUDIO_TYPE"));
        assertEquals("http://deezer.com/artist/27/radio", deezer.getString("com.allevan.android.goevent.args.AUDIO_URL"));

        // For a WEBSITE link with empty strings, getItem returns null.
        assertNull(GOLinkRecognizer.getItem(RuntimeEnvironment.getApplication(), LinkType.WEBSITE, "example.org", "", ""));
    }
}
