/*
 * Hosts a single fragment, whose class name and arguments come from the start intent, in a bare
 * frame that fills the window. On first creation it instantiates that class by reflection and adds
 * it. On re-creation the fragment manager restores the fragment instead. When the intent asks for
 * it, the blur of the screen behind is run on the frame.
 */
package com.allevan.android.goevent.goframework;

import android.app.Fragment;
import android.os.Bundle;
import android.util.Log;
import android.widget.FrameLayout;

import com.allevan.android.goevent.R;
import com.allevan.android.goevent.derivation.FeatureHelper;
import com.allevan.android.goevent.gcframework.util.GCBlurEffectUtils;

/**
 * Shows one fragment over the screen it was opened from (FeatureHelper.createModalFragmentActivity).
 * With the extra BLUR_BACKGROUND, that screen shows blurred behind the fragment.
 */
public class GOBlurModalOneFragmentActivity extends GOFragmentActivity {

    private static final String LOG_TAG = GOBlurModalOneFragmentActivity.class.getSimpleName();

    public static final String EXTRA_BLUR_BACKGROUND = "com.allevan.android.goevent.gcframework.extra.BLUR_BACKGROUND";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so the theme is already in place when the window and the views
        // made afterwards are created.
        setTheme(R.style.GoeventTheme);
        super.onCreate(savedInstanceState);

        FrameLayout frame = new FrameLayout(this);
        // The frame takes the id R.id.fragment so the transaction below can add the fragment into
        // it.
        frame.setId(R.id.fragment);
        setContentView(frame);

        if (getIntent().getBooleanExtra(EXTRA_BLUR_BACKGROUND, false)) {
            GCBlurEffectUtils.executeBlurAsyncTask(frame);
        }

        // Skipped on re-creation, because the fragment manager brings the saved fragment back
        // itself and adding another would stack two copies.
        if (savedInstanceState == null) {
            try {
                // Any failure here lands in the catch, which logs it and closes the activity: no
                // class name extra, an unknown class, no public no-argument constructor, or a
                // class that is not a Fragment.
                Fragment fragment = (Fragment) Class.forName(getIntent().getStringExtra(FeatureHelper.EXTRA_FRAGMENT_CLASS)).newInstance();
                fragment.setArguments(getIntent().getBundleExtra(FeatureHelper.EXTRA_FRAGMENT_ARGS));
                getFragmentManager().beginTransaction().add(R.id.fragment, fragment).commit();
                if (fragment instanceof GOFragment) {
                    ((GOFragment) fragment).onFragmentActive();
                }
            } catch (Exception e) {
                Log.e(LOG_TAG, "Cannot show the fragment", e);
                finish();
            }
        }
    }

    @Override
    public String getMetricsViewName() {
        return "NO_ANALYTICS";
    }
}
