/*
 * Inserts the list ads into the loaded rows and keeps the smart index on the same row. onDataReady
 * inserts the ads from GOAdManager in ascending row order and counts those that land at or before
 * the smart index. getSmartIndex adds that count to the index computed on the rows without ads.
 */
package com.allevan.android.goevent.goframework.provider;

import android.app.Activity;

import com.allevan.android.goevent.goframework.manager.GOAdManager;
import com.allevan.android.goevent.goframework.util.GOUtils;
import com.allevan.android.goevent.modules.ads.Ad;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * A DataProvider for the lists that show GOAdSimpleArrayAdapter rows, with the list ads among
 * them.
 */
public abstract class AdDataProvider extends DataProvider {
    /** How many ads sit at or before the smart index of the last load. */
    private int adsBeforeSmartIndex;

    public AdDataProvider(Activity activity, DataProviderListener dataProviderListener) {
        super(activity, dataProviderListener);
    }

    /**
     * Puts the list ads of pubs.xml among the rows, each at its row (past the end, last).
     */
    @Override
    public void onDataReady(ArrayList<GOUtils.BaseType> data) {
        // Reset on each load, so the count does not build up over reloads.
        adsBeforeSmartIndex = 0;
        // A copy, so the sort below leaves the manager's list unchanged.
        final List<Ad> ads = new ArrayList<>(GOAdManager.from(activity).getListAds());
        Collections.sort(ads, new Comparator<Ad>() {
            @Override
            public int compare(Ad a, Ad b) {
                // Ascending rows mean each ad's row is its position in the final list, counting
                // the ads inserted before it.
                return a.getRow() - b.getRow();
            }
        });
        for (Ad ad : ads) {
            // A row beyond the list puts the ad last; e.g. row 30 in a list of 20 goes to index
            // 20.
            final int position = Math.min(ad.getRow(), data.size());
            data.add(position, ad);
            // super.getSmartIndex() is the index before any ads, shifted here by the ads counted
            // so far. E.g. with smart index 5 and ads at rows 2 and 10, row 2 counts (2 <= 5) but
            // row 10 does not (10 > 6), so getSmartIndex() gives 6.
            if (position <= super.getSmartIndex() + adsBeforeSmartIndex)
                adsBeforeSmartIndex++;
        }
    }

    /**
     * @return the smart index among the rows with their ads
     */
    @Override
    public int getSmartIndex() {
        return super.getSmartIndex() + adsBeforeSmartIndex;
    }
}
