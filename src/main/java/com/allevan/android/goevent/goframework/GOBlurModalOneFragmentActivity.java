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
public class GOBlurModalOneFragmentActivity extends GOFragmentActivity implements GOBaseActivity {

    private static final String LOG_TAG = GOBlurModalOneFragmentActivity.class.getSimpleName();

    public static final String EXTRA_BLUR_BACKGROUND = "com.allevan.android.goevent.gcframework.extra.BLUR_BACKGROUND";

    private boolean blurBackground;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(R.style.GoeventTheme);
        super.onCreate(savedInstanceState);

        FrameLayout frame = new FrameLayout(this);
        frame.setId(R.id.fragment);
        setContentView(frame);

        blurBackground = getIntent().getBooleanExtra(EXTRA_BLUR_BACKGROUND, false);
        if (blurBackground) {
            GCBlurEffectUtils.executeBlurAsyncTask(frame);
        }

        if (savedInstanceState == null) {
            try {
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
    public Fragment replaceFragment(Class<? extends GOFragment> fragmentClass, Bundle args) {
        try {
            GOFragment fragment = fragmentClass.getConstructor().newInstance();
            fragment.setArguments(args);
            getFragmentManager().beginTransaction().replace(R.id.fragment, fragment).commitAllowingStateLoss();
            fragment.onFragmentActive();
            return fragment;
        } catch (Exception e) {
            Log.e(LOG_TAG, "Error replacing fragment", e);
            return null;
        }
    }

    @Override
    public boolean onFastBackgroundDrawingRequested() {
        return !blurBackground;
    }

    @Override
    public String getMetricsViewName() {
        return "NO_ANALYTICS";
    }
}
