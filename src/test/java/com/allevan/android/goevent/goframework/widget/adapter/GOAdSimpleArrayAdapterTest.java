/*
 * Starts MainMobileActivity with two artists and one list ad in place, opens the artists feature
 * and waits for its list. It then checks that the ad sits at its row between the artists and that
 * tapping it starts an activity on the ad link. The database reset, the inserts, the onboarding
 * flag and the ad must all be in place before the activity is built.
 */
package com.allevan.android.goevent.goframework.widget.adapter;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.allevan.android.goevent.R;
import com.allevan.android.goevent.derivation.FeatureHelper;
import com.allevan.android.goevent.goframework.model.GODatabaseHashMap;
import com.allevan.android.goevent.goframework.sqlite.GOSQLiteProvider;
import com.allevan.android.goevent.goframework.sqlite.GOSQLiteProviderReset;
import com.allevan.android.goevent.goframework.util.GOUtils;
import com.allevan.android.goevent.modules.ads.TestPubs;
import com.allevan.android.goevent.root.mobile.MainMobileActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GOAdSimpleArrayAdapterTest {

    @Test
    public void aListShowsTheAdOfPubsAtItsRowAndItsTapOpensTheLink() throws Exception {
        // The reset comes first, so the inserted artists land in this test's fresh database.
        GOSQLiteProviderReset.reset();
        Context context = RuntimeEnvironment.getApplication();
        GOSQLiteProvider.getInstance(context).getDatabase().execSQL("INSERT INTO Artists (_id, title) VALUES (1, 'Alpha'), (2, 'Beta')");
        // Stored before the activity is built, so its setup sees onboarding as finished.
        context.getSharedPreferences(GOUtils.SHARED_PREFS, Context.MODE_PRIVATE).edit()
                .putBoolean(GOUtils.getOnBoardingIsFinishedKey(), true).commit();
        // A list ad with id 5 at row 1 and a link to open on tap.
        TestPubs.install(context, "<pub id=\"5\" type=\"list\" image=\"ad.png\" link=\"https://ads.example/5\" row=\"1\"/>");

        MainMobileActivity activity = Robolectric.buildActivity(MainMobileActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        // Two seconds of main-looper time let delayed startup work run before the feature is
        // selected.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        activity.onLeftMenuFeatureSelected(FeatureHelper.FEATURE_ARTISTS);
        ListView list = null;
        // The list is looked up again on each pass because the fragment and adapter appear later.
        // Four rows means the search header, Alpha, the ad and Beta. Polling stops after 500 tries
        // of 10 ms.
        for (int i = 0; i < 500 && (list == null || list.getAdapter() == null || list.getAdapter().getCount() < 4); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
            list = (ListView) activity.getFragmentManager().findFragmentById(R.id.fragment).getView().findViewById(android.R.id.list);
        }

        // the search row, Alpha, the ad, Beta
        ListAdapter adapter = list.getAdapter();
        // row="1" puts the ad after the first artist: with one header, Alpha is at 1, the ad at 2
        // and Beta at 3.
        int ad = list.getHeaderViewsCount() + 1;
        assertEquals("Beta", ((GODatabaseHashMap) adapter.getItem(ad + 1)).getString("Title"));
        assertEquals(GOUtils.BaseType.AD, ((GOUtils.BaseType) adapter.getItem(ad)).getBaseType());
        // performClick returns true only when the row has a click listener.
        assertTrue(adapter.getView(ad, null, list).performClick());
        assertEquals(Uri.parse("https://ads.example/5"), shadowOf(activity).getNextStartedActivity().getData());
    }
}
