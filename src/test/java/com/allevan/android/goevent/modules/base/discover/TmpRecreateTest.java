package com.allevan.android.goevent.modules.base.discover;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;

import com.allevan.android.goevent.R;
import com.allevan.android.goevent.goframework.sqlite.GOSQLiteProvider;
import com.allevan.android.goevent.goframework.sqlite.GOSQLiteProviderReset;
import com.allevan.android.goevent.goframework.util.GOUtils;
import com.allevan.android.goevent.root.mobile.MainMobileActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TmpRecreateTest {
    @Test
    public void recreate() throws Exception {
        GOSQLiteProviderReset.reset();
        Context context = RuntimeEnvironment.getApplication();
        GOSQLiteProvider.getInstance(context).getDatabase().execSQL("INSERT INTO Artists (_id, title, discoverable) VALUES (1, 'Alpha', 1), (2, 'Beta', 1)");
        context.getSharedPreferences(GOUtils.SHARED_PREFS, Context.MODE_PRIVATE).edit().putBoolean(GOUtils.getOnBoardingIsFinishedKey(), true).commit();
        ActivityController<MainMobileActivity> c = Robolectric.buildActivity(MainMobileActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        for (int round = 0; round < 3; round++) {
            for (int i = 0; i < 300; i++) { Thread.sleep(10); shadowOf(Looper.getMainLooper()).idle(); }
            DiscoverFragment f = (DiscoverFragment) c.get().getFragmentManager().findFragmentById(R.id.fragment);
            System.out.println("ROUND " + round + " count=" + ((RecyclerView) f.getView()).getAdapter().getItemCount());
            if (round == 0) { f.refreshAtferOTA(); }
            else c.recreate();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
