/*
 * Loads the ad list on first use, keeps it in memory, and filters it by type for each screen. The
 * installed file in app storage takes priority over the bundled asset, and each Ad records which
 * of the two it came from. flush drops the cache so the next request reads the file again.
 */
package com.allevan.android.goevent.goframework.manager;

import android.content.Context;
import android.util.Log;
import android.util.Xml;

import com.allevan.android.goevent.goframework.util.GOFileUtils;
import com.allevan.android.goevent.modules.ads.Ad;
import com.allevan.android.goevent.root.GoeventApplication;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The festival's house ads, read once from Pubs/pubs.xml: the copy an update installed, else the
 * bundled one. The file holds one element per ad:
 * &lt;pubs&gt;&lt;pub id="1" type="interstitial|banner|list" image="file.png" link="url"/&gt;&lt;/pubs&gt;
 * where a list ad also gives the row it sits at (row="0" is the first, the default).
 */
public class GOAdManager implements GOManager {

    private final Context context;
    /**
     * Null until the first read and again after flush; the synchronized methods guard it.
     */
    private List<Ad> ads;

    public static GOAdManager from(final Context context) {
        return GoeventApplication.getManager(context, GOAdManager.class, GOAdManager::new);
    }

    private GOAdManager(final Context context) {
        this.context = context;
    }

    private synchronized List<Ad> getAds() {
        if (ads == null) {
            final File installed = new File(GOFileUtils.getPubXmlResPath(context));
            // try-with-resources closes whichever stream is opened. The same isFile test picks the
            // source and sets the flag passed to each Ad.
            try (InputStream in = installed.isFile() ? new FileInputStream(installed) : context.getAssets().open(GOFileUtils.getPubXmlAssetsPath())) {
                ads = read(in, installed.isFile());
            } catch (IOException | XmlPullParserException e) {
                Log.e(GOAdManager.class.getSimpleName(), "No ads read", e);
                ads = new ArrayList<>();
            }
        }
        return ads;
    }

    private static List<Ad> read(final InputStream in, final boolean installed) throws IOException, XmlPullParserException {
        final List<Ad> result = new ArrayList<>();
        final XmlPullParser parser = Xml.newPullParser();
        // A null encoding lets the parser detect it from the document.
        parser.setInput(in, null);
        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            // Only "pub" start tags become ads; the root and any other element are passed over.
            if (event == XmlPullParser.START_TAG && "pub".equals(parser.getName())) {
                final String row = parser.getAttributeValue(null, "row");
                // Missing attributes other than id and row reach Ad as null; id must always be
                // present as an integer.
                result.add(new Ad(Integer.parseInt(parser.getAttributeValue(null, "id")),
                        parser.getAttributeValue(null, "type"),
                        parser.getAttributeValue(null, "image"),
                        parser.getAttributeValue(null, "link"),
                        row == null ? 0 : Integer.parseInt(row),
                        installed));
            }
        }
        return result;
    }

    /**
     * @return the ads of that type, in the file's order
     */
    public List<Ad> getAds(final String type) {
        final List<Ad> result = new ArrayList<>();
        for (Ad ad : getAds()) {
            // Called as type.equals, so type must not be null; an ad without a type never matches.
            if (type.equals(ad.getType())) {
                result.add(ad);
            }
        }
        return result;
    }

    /**
     * @return the ad shown over the screen at start, or null
     */
    public Ad getInterstitial() {
        final List<Ad> interstitials = getAds(Ad.TYPE_INTERSTITIAL);
        // The first interstitial in file order; this method never returns any later one.
        return interstitials.isEmpty() ? null : interstitials.get(0);
    }

    /**
     * @return the banner of the discover screen, or null
     */
    public Ad getAdBanner() {
        final List<Ad> banners = getAds(Ad.TYPE_BANNER);
        return banners.isEmpty() ? null : banners.get(0);
    }

    /**
     * @return the ads shown as rows of the lists
     */
    public List<Ad> getListAds() {
        return getAds(Ad.TYPE_LIST);
    }

    @Override
    public synchronized void flush(final Context context) {
        // The next getAds call reads the file again, for example after an update installs a new
        // pubs.xml.
        ads = null;
    }
}
