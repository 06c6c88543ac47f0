/*
 * Runs the mobile home screen: a drawer layout with a left menu fragment, an optional right
 * favourites menu, a central fragment container, a menu bar with navigation, what's-on and audio
 * buttons, and popups shown through a popup helper. onCreate restores or creates a retained
 * GOHomeActivity.State, builds the drawers, menu bar and popups, and shows the home feature
 * fragment. State processing is advanced in onResume, after onboarding finishes and on request
 * code 7767, and onAllStateProcessed then opens the left menu or activates the current fragment.
 * Content changes go through showFeatureFragment (clears the back stack), replaceFragment (no back
 * stack) and pushFragment (adds an entry), each recording the new fragment in currentFragment. A
 * local OTA broadcast rebuilds menus and icons, and an audio broadcast, registered only between
 * onStart and onStop, updates the audio button icon.
 */
package com.allevan.android.goevent.root.mobile;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.allevan.android.goevent.R;
import com.allevan.android.goevent.derivation.Config_Android;
import com.allevan.android.goevent.derivation.Constants;
import com.allevan.android.goevent.derivation.FeatureHelper;
import com.allevan.android.goevent.derivation.OnBoardingConfig;
import com.allevan.android.goevent.gcframework.GCFragment;
import com.allevan.android.goevent.gcframework.GCFragmentActivity;
import com.allevan.android.goevent.gcframework.drawable.AutoColorDrawable;
import com.allevan.android.goevent.gcframework.drawable.AutoColorDrawableAutoPressed;
import com.allevan.android.goevent.gcframework.util.GCBundleUtils;
import com.allevan.android.goevent.gcframework.util.GCDecorViewHack;
import com.allevan.android.goevent.gcframework.view.animation.SimpleAnimationListener;
import com.allevan.android.goevent.gcframework.widget.GCPopupDisplayHelper;
import com.allevan.android.goevent.goframework.GOBaseActivity;
import com.allevan.android.goevent.goframework.GOFragment;
import com.allevan.android.goevent.goframework.audio.GOAudioConstants;
import com.allevan.android.goevent.goframework.audio.GOAudioUtils;
import com.allevan.android.goevent.goframework.facebook.GOFacebook;
import com.allevan.android.goevent.goframework.manager.GOAlertManager;
import com.allevan.android.goevent.goframework.manager.GOAudioManager;
import com.allevan.android.goevent.goframework.manager.GOBeaconManager;
import com.allevan.android.goevent.goframework.manager.GOColocatorManager;
import com.allevan.android.goevent.goframework.manager.GOConfigManager;
import com.allevan.android.goevent.goframework.manager.GOImageManager;
import com.allevan.android.goevent.goframework.manager.GOMetricsManager;
import com.allevan.android.goevent.goframework.manager.GOMobileHomeScreenManager;
import com.allevan.android.goevent.goframework.manager.GOTextManager;
import com.allevan.android.goevent.goframework.util.GOIntentHelper;
import com.allevan.android.goevent.goframework.util.GOUtils;
import com.allevan.android.goevent.goframework.util.PermissionHelper;
import com.allevan.android.goevent.modules.base.audio.popup.AudioPlayerPopUpFragment;
import com.allevan.android.goevent.modules.base.audio.popup.AudioPlayerPopup;
import com.allevan.android.goevent.modules.base.onboarding.GOOnBoardingView;
import com.allevan.android.goevent.modules.base.onboarding.OnBoardingListener;
import com.allevan.android.goevent.modules.base.whatson.WhatsOnFragment;
import com.allevan.android.goevent.modules.base.whatson.WhatsOnPopup;
import com.allevan.android.goevent.root.GOHomeActivity;
import com.allevan.android.goevent.root.mobile.menubar.MenuBar;
import com.allevan.android.goevent.root.mobile.menubar.MenuBarOwner;

import java.lang.ref.WeakReference;
import java.lang.reflect.Constructor;
import java.util.Date;

/**
 * The activity registers itself as the back stack listener, the drawer listener, the left menu's
 * feature and width listener and the onboarding listener, so all those callbacks arrive on the
 * methods below.
 */
public class MainMobileActivity extends GCFragmentActivity implements
                                                           FragmentManager.OnBackStackChangedListener,
                                                           DrawerLayout.DrawerListener,
                                                           GOBaseActivity,
                                                           OnBoardingListener,
                                                           GOHomeActivity,
                                                           LeftMenuFragment.OnLeftMenuFeatureSelected,
                                                           LeftMenuFragment.OnLeftMenuWidthComputedListener,
                                                           MenuBarOwner
{
    private static final String LOG_TAG = MainMobileActivity.class.getSimpleName();

    /**
     * Read in onNewIntent; when true, the home fragment, drawer menus and existing popups are
     * rebuilt for the new language.
     */
    public static final String EXTRA_LANGUAGE_CHANGED = "com.allevan.android.goevent.LANGUAGE_CHANGED";
    /**
     * Set to true in the arguments of the first home fragment and of every fragment opened from
     * the left menu.
     */
    public static final String EXTRA_OPEN_FROM_LEFTMENU = "com.allevan.android.goevent.OPEN_FROM_LEFTMENU";

    /**
     * Survives configuration changes through onRetainCustomNonConfigurationInstance and is also
     * written to the saved bundle; its activity field points at this instance only between
     * onCreate and retain or destroy.
     */
    private GOHomeActivity.State      state;
    private View                      splashscreenView;
    private View                      interstitialAdView;
    private GOOnBoardingView          onBoardingView;

    private ImageView            leftMenuButton;
    private MenuBar              menuBar;
    private ImageView            whatsOnButton;
    private ImageView            audioPlayerButton;
    private ImageView            favoriteStar;

    private DrawerLayout         drawerLayout;

    private FrameLayout          leftDrawer;
    private LeftMenuFragment     leftMenuFragment;
    private AutoColorDrawable    leftMenuIcon, leftArrowIcon;

    private FrameLayout          rightDrawer;
    private RightMenuFragment    rightMenuFragment;

    private WhatsOnFragment      whatsOnFragment;

    private AudioPlayerPopUpFragment audioPlayerFragment;

    private GCPopupDisplayHelper        popupDisplayHelper;
    private GOAudioManager audioManager;

    private Drawable             audioIdleIcon;
    private Drawable             audioPlayingIcon;

    /**
     * Weakly held so a removed fragment can be collected; replaced on every fragment switch and on
     * back stack changes that are not ignored, and used to reactivate the content when a drawer
     * closes.
     */
    private WeakReference<GOFragment> currentFragment;
    /**
     * Bound to the thread that constructs the activity; it only carries the delayed right menu
     * task from onFirstFavoriteAdded and is cleared in onDestroy.
     */
    private Handler handler = new Handler();

    /**
     * Starts from the favourite mode alone; onCreate may turn it off when the left menu background
     * is wide enough to fill the screen.
     */
    private boolean hasRightMenu = (Config_Android.Features.Favorite.MODE != Constants.FavoriteMode.Disabled);
    /**
     * Set to true by showFeatureFragment and pushFragment so onBackStackChanged skips re-reading
     * the top fragment, and reset to false only by the left button before it pops an entry.
     */
    private boolean ignoreBackStackChange = false;

    /**
     * Registered with LocalBroadcastManager in onCreate and removed in onDestroy, so unlike the
     * audio receiver it also gets updates while the activity is stopped.
     */
    private BroadcastReceiver otaReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // A missing extra yields -1, which falls into the default branch and does nothing.
            int type = intent.getIntExtra("com.allevan.android.goevent.gcframework.extra.OTA_TYPE", -1);

            switch (type)
            {
                // Types 0 and 1 trigger the same full refresh; every other value is ignored.
                case 0:
                case 1:
                    // Rebuild the drawer menus
                    setupDrawerMenus();
                    // Refresh the menu bar icons
                    refreshMenuBarIcons();
                    // Runs after the menus and icons are rebuilt, so refreshed fragments see the
                    // new configuration, followed by a fresh check of the event period for the
                    // what's-on button.
                    refreshFragmentsAfterOTA();
                    updateWhatsOnButton();
                    break;

                default:
                    break;
            }
        }
    };

    /**
     * Receives updates from state change of the audio service, used to update the main menu button.
     */
    private final BroadcastReceiver audioStatusReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            final String action = intent.getAction();
            // Both extras default to -1 when absent; an ID of -1 then matches only if the session
            // ID computed for the URL is also -1.
            final int status = intent.getIntExtra("com.allevan.android.goevent.gcframework.audio.STATUS", -1);
            final int audioId = intent.getIntExtra("com.allevan.android.goevent.gcframework.audio.ID", -1);
            // Without background arguments there is no URL to compare against, so the broadcast is
            // dropped.
            final Bundle startArgs = GOAudioManager.getBackgroundArgs();
            if (startArgs == null)
            {
                return;
            }

            String url = startArgs.getString("com.allevan.android.goevent.args.AUDIO_URL");
            // The broadcast counts only when its audio ID equals the session ID derived from the
            // URL of the background audio arguments.
            if ("com.allevan.android.goevent.gcframework.audio.action.PLAYBACK_STATE_CHANGED".equals(action) && audioId == GOAudioUtils.getSessionID(url))
            {
                // Paused, stopped, playing and loading update the icon; any other status leaves
                // the button unchanged.
                if (status == GOAudioConstants.STATUS_PAUSED || status == GOAudioConstants.STATUS_STOPPED || status == GOAudioConstants.STATUS_PLAYING || status == GOAudioConstants.STATUS_LOADING)
                {
                    updateAudioButton(status);
                }
            } //else ignore since this indicates that a different audio is now running
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
    	// Applied before super.onCreate and setContentView so the layout inflated below uses this
    	// theme.
    	setTheme(R.style.GoeventTheme);
        super.onCreate(savedInstanceState);

        // Registered first so an OTA update arriving during the rest of setup is still received.
        LocalBroadcastManager.getInstance(this).registerReceiver(
            otaReceiver,
            new IntentFilter("com.allevan.android.goevent.gcframework.action.OTA"));

        // Installs the metrics uncaught exception handler on the thread running onCreate.
        GOMetricsManager.from(this).setDefaultUncaughtExceptionHandlerToCurrentThread();

        // Create the state structure or retrieve the existing one
        state = (GOHomeActivity.State)getLastCustomNonConfigurationInstance();
        if (state == null)
        {
            state = new GOHomeActivity.State();
        }
        // A retained state had its activity reference cleared in
        // onRetainCustomNonConfigurationInstance, so it is pointed back at this new instance.
        state.activity = this;
        // savedInstanceState is null on a fresh launch and holds the bundle written by saveState
        // after a process restart.
        state.restoreState(savedInstanceState);
        // A state restored with every step processed is not treated as a first start. Any other
        // value of currentState sets firstStart.
        state.firstStart = (state.currentState != GOHomeActivity.State.STATE_ALL_PROCESSED);


        // Evaluate if a right menu is necessary by checking the geometry of the background
        Drawable backgroundDrawable = GOImageManager.from(this).getDesignDrawable("leftmenu_background");
        // If the design drawable is missing, hasRightMenu keeps the value from the field
        // initialiser.
        if (backgroundDrawable != null)
        {
            // The right menu stays only if the background is narrower than the full-width
            // threshold; for example, with a threshold of 600 px, a 400 px background keeps it and
            // an 800 px one removes it, and a Disabled favourite mode removes it regardless.
            hasRightMenu = backgroundDrawable.getIntrinsicWidth() < getResources().getDimensionPixelSize(R.dimen.left_menu_full_width_threshold) && Config_Android.Features.Favorite.MODE != Constants.FavoriteMode.Disabled;
        }

        // The layout must be set before the drawer, drawer frames and popup frame can be looked up
        // below.
        setContentView(R.layout.main_activity_layout);
        drawerLayout = (DrawerLayout)findViewById(R.id.drawer_layout);
        if (drawerLayout != null)
        {
            drawerLayout.addDrawerListener(this);
        }

        // These frames are compared by identity in the drawer callbacks to tell which menu opened
        // or closed.
        leftDrawer = (FrameLayout)findViewById(R.id.left_drawer);
        rightDrawer = (FrameLayout)findViewById(R.id.right_drawer);

        // Needs drawerLayout, because the scrim colour is set on it first.
        setupDrawerMenus();

        // The popup helper must exist before the menu bar, what's-on popup and audio popup are set
        // up, since all three use it.
        popupDisplayHelper = new GCPopupDisplayHelper((ViewGroup) findViewById(R.id.popup_frame));

        // Creates the what's-on and audio buttons that createWhatsOnFragment and onStart rely on.
        setupMenuBar();

        // Outside the event period the what's-on popup is not built here; updateWhatsOnButton
        // builds it later if the period starts.
        if (isDuringEvent())
        {
            whatsOnFragment = createWhatsOnFragment();
        }
        // Registers the audio popup and its fragment, or refreshes an existing popup.
        setupAudioPlayerPopup();

        // onStart reads the player status from this manager, so it must be set before the activity
        // starts.
        audioManager = (GOAudioManager) getGoeventService("audio");

        // Both icons are AutoColorDrawableAutoPressed instances built from the design names with
        // the shared menubar colour key; refreshMenuBarIcons rebuilds them after OTA.
        audioPlayingIcon = new AutoColorDrawableAutoPressed(this, "menubar_button_audioplayer_playing", "menubar_global");
        audioIdleIcon = new AutoColorDrawableAutoPressed(this, "menubar_button_audioplayer_idle", "menubar_global");

        // Retrieve the current fragment or instantiate the default one
        if (savedInstanceState != null)
        {
            // After a restore the fragment manager brings back the content and back stack itself,
            // so only the navigation icon has to match the restored entry count.
            updateNavigationButton();
        }
        else
        {
            GOMobileHomeScreenManager homeScreenManager = GOMobileHomeScreenManager.from(this);
            // The home feature depends on the current date, so the first screen can differ over
            // the event schedule.
            String homeScreenFeature = homeScreenManager.getCurrentHomeFeature(new Date());

            try
            {
                FeatureHelper.FragmentIntent intent =
                FeatureHelper.getFragmentIntentForFeature(getApplicationContext(), homeScreenFeature);
                // When the feature maps to no fragment, a feature of the form "url/<target>" is
                // tried as a web content fragment; for "url/abc" the split gives ["url", "abc"]
                // and "abc" becomes the target.
                if (intent == null)
                {
                    // A feature without a slash leaves items with one element, and reading
                    // items[1] throws; that exception is logged below and no first fragment is
                    // shown.
                    String[] items = homeScreenFeature.split("/");
                    if ("url".equalsIgnoreCase(items[0]))
                    {
                        intent = GOIntentHelper.getUrlFragmentIntent(getApplicationContext(), items[1], true);
                    }
                }
                if (intent != null)
                {
                    // The fragment class needs a public no-argument constructor; any reflection
                    // failure ends in the catch block and leaves the container empty.
                    Constructor<? extends GOFragment> ctor = intent.getFragmentClass().getConstructor();
                    Bundle args = intent.args != null ? intent.args : new Bundle();
                    // The intent's own arguments are reused and modified when present, otherwise a
                    // new bundle is created.
                    args.putBoolean(EXTRA_OPEN_FROM_LEFTMENU, true);
                    GOFragment fragment = ctor.newInstance();
                    fragment.setHasOptionsMenu(true);
                    fragment.setArguments(args);

                    FragmentTransaction transaction = getFragmentManager().beginTransaction();
                    // The weak reference is recorded before commit, so currentFragment already
                    // names the new fragment while the transaction is pending.
                    currentFragment = new WeakReference<GOFragment>(fragment);
                    transaction.replace(R.id.fragment, fragment);
                    // Allowing state loss lets the commit go through even when the state may
                    // already be saved, at the price of losing this transaction on restore.
                    transaction.commitAllowingStateLoss();
                }
            }
            catch (Exception e)
            {
                Log.e(LOG_TAG, "Error loading first fragment", e);
            }
        }

        // Register to be notified of changes to the fragment stack
        getFragmentManager().addOnBackStackChangedListener(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // The activity state is written after the framework state into the same bundle, where
        // restoreState reads it on the next onCreate.
        state.saveState(outState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // The parent's result is discarded; the home state object is what the next instance gets
        // from getLastCustomNonConfigurationInstance.
        super.onRetainCustomNonConfigurationInstance();

        // The state's receiver is cleared before the state outlives this activity across the
        // configuration change.
        state.receiver.clearReceiver();

        // Clear the activity from being referenced
        state.activity = null;

        // Return the state
        return state;
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // Register an audio service broadcast receiver to update UI elements
        final IntentFilter filter = new IntentFilter();
        // A broadcast matches only with this action, and each category it carries must be one of
        // the two added below.
        filter.addAction("com.allevan.android.goevent.gcframework.audio.action.PLAYBACK_STATE_CHANGED");
        filter.addCategory(getPackageName());
        filter.addCategory("com.allevan.android.goevent.gcframework.audio.category.AUDIO_SERVICE");

        // Registered in onStart and unregistered in onStop, so button updates arrive only while
        // the activity is visible.
        registerReceiver(audioStatusReceiver, filter);

        // Initialize the audio display status once entering the activity
        final boolean hasItems = hasAudioItems();

        // Broadcasts sent while stopped were missed, so the current player status is read directly
        // on every start.
        if (hasItems)
        {
            updateAudioButton(audioManager.getPlayerStatus());
        }
        else
        {
            // Without audio items the button is hidden and whatever popup is visible is closed,
            // which may be the audio player popup.
            audioPlayerButton.setVisibility(View.INVISIBLE);
            popupDisplayHelper.hideVisiblePopup();
        }
    }

    @Override
    protected void onResume()
    {
        // Each resume first handles the current intent, then advances the state sequence, set by
        // onNewIntent when the activity was already running.
        super.onResume();

        // Handle the current intent if necessary
        state.handleIntent(getIntent());
        // Process the next state
        state.processNextState();

        // The event period is checked again on every resume, so the what's-on button appears or
        // disappears as time passes.
        updateWhatsOnButton();
        // Force rebuilding the options menu
        invalidateOptionsMenu();

        // The same "goevent" preferences file stores the onboarding flag written in
        // onBoardingIsFinished and the first favourite animation flag.
        SharedPreferences prefs = getSharedPreferences("goevent", Context.MODE_PRIVATE);

        Boolean isOnboardingFinished = prefs.getBoolean(GOUtils.getOnBoardingIsFinishedKey(), false);
        // Beacon monitoring and the colocator start only with every step processed and onboarding
        // disabled, or once onboarding has been marked finished.
        if ((state.currentState == GOHomeActivity.State.STATE_ALL_PROCESSED && !OnBoardingConfig.isEnabled()) || isOnboardingFinished)
        {
            // Enable Beacon monitoring
            GOBeaconManager.from(this).checkPermissionToStartMonitoring(this);
            // Colocator scanner
            GOColocatorManager.from(getApplication()).startStopIfNeeded(this);
        }
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        // Pairs with the registration in onStart; unregistering a receiver that was never
        // registered would throw.
        unregisterReceiver(audioStatusReceiver);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Every result goes to Facebook first, then either to the state sequence or to the top
        // fragment.
        super.onActivityResult(requestCode, resultCode, data);

        // Forward activity result to social manager
        GOFacebook.from(this).onActivityResult(requestCode, resultCode, data);

        // Notify fragments that an activity result occurred
        if (requestCode == 7767)
        {
            // Request code 7767 resumes the state sequence instead of reaching any fragment.
            state.processNextState();
        }
        else
        {
            // Activity results for fragments
            Fragment fragment = getTopFragment();
            // Results for any other request code go to the fragment currently in the content
            // container.
            if (fragment != null)
            {
                fragment.onActivityResult(requestCode, resultCode, data);
            }
            else
            {
                Log.e("GOMobileMainActivity", "Could not deliver activity result to top fragment");
            }
        }

        // The Bluetooth request has already gone to the top fragment in the else branch. Its
        // result also decides whether beacon monitoring starts.
        if (requestCode == GOBeaconManager.REQUEST_ENABLE_BLUETOOTH && resultCode == Activity.RESULT_OK)
        {
            // Monitoring starts directly here since the user has just enabled Bluetooth.
            GOBeaconManager.from(this).startMonitoring();
        }

        if (requestCode == GOBeaconManager.REQUEST_ENABLE_BLUETOOTH && resultCode != Activity.RESULT_OK)
        {
            Log.w(LOG_TAG, "Bluetooth not accessible; Not Monitoring");
        }
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        // Replacing the stored intent first lets the next onResume pass this intent to
        // state.handleIntent.
        setIntent(intent);
        super.onNewIntent(intent);

        boolean languageChanged = intent.getBooleanExtra(EXTRA_LANGUAGE_CHANGED, false);
        if (languageChanged)
        {
            GOMobileHomeScreenManager homeScreenManager = GOMobileHomeScreenManager.from(this);
            String homeScreenFeature = homeScreenManager.getCurrentHomeFeature(new Date());

            // Unlike onCreate there is no "url/" fallback here, and showFeatureFragment does
            // nothing when no fragment intent is found.
            showFeatureFragment(FeatureHelper.getFragmentIntentForFeature(getApplicationContext(), homeScreenFeature));
            setupDrawerMenus();

            // The what's-on and audio popups are rebuilt only if they already existed, so the new
            // language reaches their fragments.
            if (whatsOnFragment != null)
            {
                whatsOnFragment = createWhatsOnFragment();
            }

            if (audioPlayerFragment != null)
            {
                setupAudioPlayerPopup();
            }

            // The options menu is rebuilt so its texts follow the new language.
            invalidateOptionsMenu();
        }
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        // Drops the state's link to this activity, as in onRetainCustomNonConfigurationInstance.
        state.activity = null;
        // The first favourite's delayed right menu is dropped with the activity.
        handler.removeCallbacksAndMessages(null);

        // Matches the registration in onCreate; the audio receiver is handled separately in
        // onStop.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(otaReceiver);
    }

    /**
     * Handle the permission result.
     * @see Activity#onRequestPermissionsResult(int, String[], int[])
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String permissions[],
                                           @NonNull int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // The shared PermissionHelper gets the result after the framework, so pending permission
        // requests can complete.
        PermissionHelper.with(this).onRequestPermissionsResult(requestCode, permissions, grantResults);
    }


    // *****************************************************************************************************************
    /**** UTILS    **************************************************************************************************/
    // *****************************************************************************************************************

    private void setupDrawerMenus()
    {
        // Dims the content behind an open drawer with black at alpha 100 out of 255.
        drawerLayout.setScrimColor(Color.argb(100, 0, 0, 0));

        // Replace LeftMenu Fragment
        leftMenuFragment = new LeftMenuFragment();
        // The new left menu reports its width and selected features back to this activity; it
        // replaces any previous instance, as happens after an OTA update or a language change.
        leftMenuFragment.setOnWidthComputedListener(this);
        leftMenuFragment.setOnFeatureClickListener(this);
        // Attach the fragment using a transaction in order to allow stacking of levels
        getFragmentManager().beginTransaction().replace(R.id.left_drawer, leftMenuFragment).commitAllowingStateLoss();

        // The right menu fragment is created only when hasRightMenu was kept in onCreate.
        if (hasRightMenu)
        {
            Bundle rightMenuBundle = new Bundle();
            rightMenuBundle.putBoolean("com.allevan.android.goevent.extras.EXTRA_IS_RIGHT_MENU", true);

            // Show mode is true only for the Show favourite mode; every other enabled mode passes
            // false.
            if (Config_Android.Features.Favorite.MODE == Constants.FavoriteMode.Show)
            {
                rightMenuBundle.putBoolean("com.allevan.android.goevent.extras.EXTRA_IS_SHOW_MODE", true);
            }
            else
            {
                rightMenuBundle.putBoolean("com.allevan.android.goevent.extras.EXTRA_IS_SHOW_MODE", false);
            }

            rightMenuFragment = new RightMenuFragment();
            rightMenuFragment.setArguments(rightMenuBundle);
            // The right menu goes through the support fragment manager, while the left menu and
            // the content use getFragmentManager, so they are tracked by separate managers.
            getSupportFragmentManager().beginTransaction().replace(R.id.right_drawer, rightMenuFragment).commitAllowingStateLoss();
        }
    }

    /**
     * Opens the drawer on the given side if it is closed and closes it if it is open.
     */
    private void toggleDrawer(int gravity)
    {
        if (drawerLayout.isDrawerOpen(gravity))
        {
            drawerLayout.closeDrawer(gravity);
        }
        else
        {
            drawerLayout.openDrawer(gravity);
        }
    }

    @Override
    protected void setupMenuBar()
    {
        // Without a toolbar view nothing here runs, and the menu bar and its buttons stay null.
        View v = findViewById(R.id.toolbar);
        if (v != null)
        {
            // Both navigation drawables are kept so updateNavigationButton can swap between them
            // without rebuilding.
            leftMenuIcon = new AutoColorDrawableAutoPressed(this, "menubar_button_leftmenu", "menubar_global");

            // Configure Left button
            leftArrowIcon = new AutoColorDrawableAutoPressed(this, "menubar_button_leftarrow", "menubar_global");
            leftMenuButton = new ImageView(this);
            leftMenuButton.setImageDrawable(leftMenuIcon);
            // Set the click listener for the left button
            leftMenuButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // With an empty back stack the button acts as the menu toggle; with entries it
                    // pops one level and closes any visible popup.
                    if (getFragmentManager().getBackStackEntryCount() == 0)
                    {
                        toggleDrawer(Gravity.START);
                        leftMenuFragment.onFragmentActive();
                    }
                    else
                    {
                        // Resetting the flag lets the back stack callback from this pop reactivate
                        // the fragment that becomes the top.
                        ignoreBackStackChange = false;
                        getFragmentManager().popBackStack();
                        popupDisplayHelper.hideVisiblePopup();
                    }
                }
            });
            leftMenuButton.setContentDescription(GOTextManager.from(this).getString(100100));

            // Configure the right menu button if necessary
            ImageView rightMenuButton = null;
            // The right button and the favourite star exist only when the right menu is enabled;
            // otherwise MenuBar receives a null right button.
            if (hasRightMenu)
            {
                rightMenuButton = new ImageView(this);
                rightMenuButton.setVisibility(View.VISIBLE);
                rightMenuButton.setImageDrawable(new AutoColorDrawableAutoPressed(this, "menubar_button_rightmenu", "menubar_global"));
                rightMenuButton.setContentDescription(GOTextManager.from(this).getString(100103));
                rightMenuButton.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        toggleDrawer(Gravity.END);
                    }
                });
                // The star is created once and added to the decor view so it draws above the whole
                // layout.
                if (favoriteStar == null)
                {
                    favoriteStar = (ImageView)LayoutInflater.from(this).inflate(R.layout.menubar_favorite_star, getDecorViewGroup(), false);
                    favoriteStar.setImageDrawable(
                        GOImageManager.from(this).getDesignColoredDrawable("menubar_button_rightmenu_star",
                                                                              "menubar_global",
                                                                              "menubar_global"));
                    // Hidden until a favourite is toggled, and pushed down by the status bar
                    // height since the decor view starts at the top of the screen.
                    favoriteStar.setVisibility(View.GONE);
                    ((FrameLayout.LayoutParams)favoriteStar.getLayoutParams()).topMargin += GCDecorViewHack.getStatusBarHeight(this);
                    getDecorViewGroup().addView(favoriteStar);
                }
            }
            menuBar = new MenuBar(this, leftMenuButton, rightMenuButton);

            // The what's-on button is made here so it can be installed as the menu bar's custom
            // left button below.
            createWhatsOnButton();

            audioPlayerButton = new ImageView(this);
            audioPlayerButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Anchors the popup from the parent's right edge minus one and a half button
                    // widths; with a parent right of 1080 and a width of 96 this gives 1080 - 96 -
                    // 48 = 936.
                    int menuItemLeft = ((View) v.getParent()).getRight() - v.getWidth() - v.getWidth() / 2;
                    popupDisplayHelper.togglePopup(R.id.popup_audio_player, menuItemLeft);
                }
            });
            audioPlayerButton.setContentDescription(GOTextManager.from(this).getString(100104));

            // resetMenuBar later restores these same two custom buttons if a fragment replaced
            // them.
            menuBar.setCustomLeftButton(whatsOnButton);
            menuBar.setCustomRightButton(audioPlayerButton);
            menuBar.resetCenterView();
        }
    }

    public void hidePlayerPopup()
    {
        // Only the audio player popup is closed here; another visible popup is left open.
        if (popupDisplayHelper.isPopupVisible(R.id.popup_audio_player))
        {
            popupDisplayHelper.hideVisiblePopup();
        }
    }

    private void updateNavigationButton()
    {
        // Zero entries shows the menu icon and its description; one or more shows the arrow used
        // to pop back.
        int count = getFragmentManager().getBackStackEntryCount();
        if (count == 0)
        {
            leftMenuButton.setImageDrawable(leftMenuIcon);
            leftMenuButton.setContentDescription(GOTextManager.from(this).getString(100100));
        }
        else
        {
            leftMenuButton.setImageDrawable(leftArrowIcon);
            leftMenuButton.setContentDescription(GOTextManager.from(this).getString(100101));
        }
    }

    /**
     * Rebuilds the menu bar drawables after an OTA update so new design images and colours are
     * used.
     */
    private void refreshMenuBarIcons()
    {
        if (whatsOnButton != null)
        {
            whatsOnButton.setImageDrawable(new AutoColorDrawableAutoPressed(this, "menubar_button_whatson", "menubar_global"));
        }

        leftMenuIcon = new AutoColorDrawableAutoPressed(this, "menubar_button_leftmenu", "menubar_global");
        leftArrowIcon = new AutoColorDrawableAutoPressed(this, "menubar_button_leftarrow", "menubar_global");

        // The old navigation drawables were just replaced, so the button must be given the
        // matching new one.
        updateNavigationButton();

        // The new audio icons are used only from the next updateAudioButton call.
        audioPlayingIcon = new AutoColorDrawableAutoPressed(this, "menubar_button_audioplayer_playing", "menubar_global");
        audioIdleIcon = new AutoColorDrawableAutoPressed(this, "menubar_button_audioplayer_idle", "menubar_global");
    }

    private boolean isDuringEvent()
    {
        // True only when the configuration manager reports the During period for these arguments.
        return GOConfigManager.from(this).getCurrentPeriod(-1, 0) == Constants.GOSchedulePeriod.During;
    }

    /**
     * Show the whats on button during the event period, hide it otherwise
     */
    private void updateWhatsOnButton()
    {
        // Three cases: during the event with the button missing or hidden, it is shown; outside
        // the event with the button visible, it is hidden along with its popup; otherwise an open
        // what's-on popup is refreshed.
        if (isDuringEvent() && (whatsOnButton == null || whatsOnButton.getVisibility() != View.VISIBLE))
        {
            // createWhatsOnFragment also creates the button if needed and makes it visible before
            // the line below runs.
            if (whatsOnFragment == null)
            {
                whatsOnFragment = createWhatsOnFragment();
            }
            whatsOnButton.setVisibility(View.VISIBLE);
        }
        else if (!isDuringEvent() && whatsOnButton != null && whatsOnButton.getVisibility() == View.VISIBLE)
        {
            //hide whats on because not during events and is visible
            if (popupDisplayHelper.isPopupVisible(R.id.popup_whatson))
            {
                popupDisplayHelper.hideVisiblePopup();
            }
            whatsOnButton.setVisibility(View.INVISIBLE);
        }
        else if (whatsOnFragment != null && popupDisplayHelper.isPopupVisible(R.id.popup_whatson))
        {
            whatsOnFragment.refreshWhatsOn();
        }
    }

    private void createWhatsOnButton()
    {
        // The button is created only once; later calls keep the existing instance and its
        // listener.
        if (whatsOnButton == null)
        {
            whatsOnButton = new ImageView(this);
            whatsOnButton.setImageDrawable(new AutoColorDrawableAutoPressed(this, "menubar_button_whatson", "menubar_global"));
            whatsOnButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // The anchor is the button's horizontal centre. For example, left 96 and width
                    // 96 give 144.
                    int menuItemLeft = v.getLeft() + v.getWidth() / 2;
                    popupDisplayHelper.togglePopup(R.id.popup_whatson, menuItemLeft);
                }
            });
            whatsOnButton.setContentDescription(GOTextManager.from(this).getString(100102));
        }
    }

    /**
     * Each call returns a new fragment bound to the single what's-on popup, registering the popup
     * on first use and refreshing its footer afterwards.
     */
    private WhatsOnFragment createWhatsOnFragment()
    {
        if (whatsOnButton == null)
        {
            createWhatsOnButton();
        }
        // Building the popup always makes the button visible, regardless of the event period.
        whatsOnButton.setVisibility(View.VISIBLE);

        WhatsOnPopup popup = (WhatsOnPopup)popupDisplayHelper.getPopup(R.id.popup_whatson);
        if (popup == null)
        {
            popup = new WhatsOnPopup(this);
            popupDisplayHelper.addPopup(popup, R.id.popup_whatson);
        }
        else
        {
            popup.refreshFooter();
        }

        WhatsOnFragment fragment = new WhatsOnFragment();
        // Fragment and popup are linked both ways so each can reach the other.
        fragment.setPopup(popup);
        popup.setFragment(fragment, this);

        return fragment;
    }

    private ViewGroup getDecorViewGroup()
    {
        return (ViewGroup)getWindow().getDecorView();
    }

    /**
     * Audio item presence is read statically from GOAudioManager, not from the instance fetched in
     * onCreate.
     */
    private boolean hasAudioItems()
    {
    	return GOAudioManager.hasItems();
    }

    /**
     * Updates the audio button state depending on the audio state.
     * @param status the audio player status
     */
    private void updateAudioButton(final int status)
    {
        if (audioPlayerButton != null)
        {
            // Any status update makes the button visible, even one previously hidden because no
            // audio items existed.
            audioPlayerButton.setVisibility(View.VISIBLE);

            // Playing and loading get the playing icon, and every other value gets the idle one. Any
            // update also makes the button visible.
            if (status == GOAudioConstants.STATUS_PLAYING ||
            		status == GOAudioConstants.STATUS_LOADING)
            {
                audioPlayerButton.setImageDrawable(audioPlayingIcon);
            }
            else
            {
                audioPlayerButton.setImageDrawable(audioIdleIcon);
            }
        }
    }

    /**
     * Registers the audio popup only once, then attaches a new player fragment to it on every
     * call.
     */
    private void setupAudioPlayerPopup()
    {
        AudioPlayerPopup popup = (AudioPlayerPopup)popupDisplayHelper.getPopup(R.id.popup_audio_player);
        if (popup == null)
        {
            popup = new AudioPlayerPopup(this);
            popupDisplayHelper.addPopup(popup, R.id.popup_audio_player);
        }
        else
        {
            popup.refreshFooter();
        }

        audioPlayerFragment = new AudioPlayerPopUpFragment();
        // The player fragment starts with an empty argument bundle.
        audioPlayerFragment.setArguments(Bundle.EMPTY);
        popup.setFragment(audioPlayerFragment, this);

        //if already visible refresh data
        if(popupDisplayHelper.isPopupVisible(R.id.popup_audio_player))
        {
            // A popup already on screen would not attach the new fragment again, so its data is
            // refreshed directly.
            audioPlayerFragment.refreshOnAttach();
        }
    }

    public void onFavoriteToggledOn()
    {
        // The star animation runs only with a right menu, on the main thread, and with both
        // drawers closed; from any other thread the whole method does nothing.
        if (hasRightMenu &&
            Looper.getMainLooper().getThread() == Thread.currentThread() &&
            !drawerLayout.isDrawerOpen(leftDrawer) &&
            !drawerLayout.isDrawerOpen(rightDrawer))
        {
            favoriteStar.bringToFront();
            favoriteStar.setVisibility(View.VISIBLE);

            // When the animation ends the star is hidden again.
            Animation anim = AnimationUtils.loadAnimation(this, R.anim.menu_favorite_star);
            anim.setAnimationListener(new SimpleAnimationListener()
            {
                @Override
                public void onAnimationEnd(Animation animation)
                {
                    favoriteStar.setVisibility(View.GONE);
                }
            });

            favoriteStar.startAnimation(anim);

            SharedPreferences prefs = getSharedPreferences("goevent", MODE_PRIVATE);
            // Passes when alerts are enabled with a positive lead time, or when alerts are
            // disabled, and only if the first favourite animation has not been done yet.
            if (((GOAlertManager.from(this).areAlertsEnabled() && GOAlertManager.from(this).getAlertTimeBefore() > 0) || !GOAlertManager.from(this).areAlertsEnabled()) &&
                !prefs.getBoolean(GOUtils.getFirstFavoriteAnimationPerformed(), false))
            {
                // Perform the first animation
                prefs.edit().putBoolean(GOUtils.getFirstFavoriteAnimationPerformed(), true).commit();
                // The flag is committed synchronously first, so the right menu opening below
                // happens at most once per preferences file.
                onFirstFavoriteAdded();

            }
        }
    }

    /**
     * Opens the right menu on its first segment after the first favorite was added
     */
    public void onFirstFavoriteAdded()
    {
        // Post a delayed task in order to leave time for the animation emphasizing the star
        handler.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                // Runs after a delay of 1564 ms; if no right menu fragment exists by then, nothing
                // happens.
                if (rightMenuFragment != null)
                {
                    showRightMenu();
                    // Opens the right menu on segment 0 and then tells it a first favourite was
                    // added.
                    rightMenuFragment.setActiveFragment(0);
                    rightMenuFragment.onFirstComplexFavoriteAdded();
                }
            }
        }, 1564);
    }

    /**
     * @return the top of stack fragment
     */
    private GOFragment getTopFragment()
    {
        // Returns whatever occupies the content container cast to GOFragment, or null when it is
        // empty.
        return (GOFragment)getFragmentManager().findFragmentById(R.id.fragment);
    }

    private void showFeatureFragment(final FeatureHelper.FragmentIntent intent)
    {
        if (intent != null)
        {
            // A null intent is skipped, so callers that fail to resolve a feature leave the
            // current content in place.
            try
            {
                GOFragment currentFragment = getTopFragment();
                if (currentFragment != null)
                {
                    // The outgoing top fragment is told it is inactive before the stack is
                    // cleared.
                    currentFragment.onFragmentInactive();
                }

                // Ignore back stack received notification when removing intermediary fragments
                ignoreBackStackChange = true;
                int backStackCount = getFragmentManager().getBackStackEntryCount();
                // Requests one pop per back stack entry; with 3 entries, 3 pops are queued before
                // the replace below.
                for (int i = backStackCount; i > 0; i--)
                {
                    getFragmentManager().popBackStack();
                }

                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                Class<? extends GOFragment> fragmentClass = intent.getFragmentClass();
                Constructor<? extends GOFragment> ctor = fragmentClass.getConstructor();
                // The intent arguments are passed as they are and may be null here, unlike the
                // first fragment in onCreate.
                Bundle args = intent.args;
                GOFragment fragment = ctor.newInstance();
                fragment.setHasOptionsMenu(true);
                fragment.setArguments(args);
                this.currentFragment = new WeakReference<GOFragment>(fragment);
                // The tag is the simple class name, while pushFragment and replaceFragment tag
                // with the full class name.
                transaction.replace(R.id.fragment, fragment, fragmentClass.getSimpleName());

                boolean addAnim = true;
                // ARGS_NO_TRANSITION_ANIMATION set to true skips the fade; missing or false keeps
                // it.
                if (args != null && args.getBoolean("com.allevan.android.goevent.fragment.ARGS_NO_TRANSITION_ANIMATION", false))
                {
                    addAnim = false;
                }
                if (addAnim)
                {
                    transaction.setCustomAnimations(R.animator.fade_in_set, R.animator.fade_out_set);
                }
                transaction.commitAllowingStateLoss();
            }
            catch (Exception e)
            {
                Log.e(LOG_TAG, "Error loading feature fragment", e);
            }
        }
    }

    /**
     * A feature counts as showing only if the top fragment has the same class and equal arguments
     * as the intent.
     */
    private boolean isFeatureFragmentShowing(final FeatureHelper.FragmentIntent intent)
    {
        Fragment currentFragment = getTopFragment();
        return currentFragment != null
               && currentFragment.getClass().equals(intent.fragmentClass)
               && GCBundleUtils.areBundlesEqual(intent.args, currentFragment.getArguments());
    }

    private void refreshFragmentsAfterOTA()
    {
        // refresh the back stack fragments if possible
        for (int i = getFragmentManager().getBackStackEntryCount() - 1; i >= 0; i--)
        {
            // Entry names are the tags given by pushFragment, so findFragmentByTag finds the
            // fragment that entry added.
            String tag = getFragmentManager().getBackStackEntryAt(i).getName();
            Fragment fragment = getFragmentManager().findFragmentByTag(tag);
            if (fragment instanceof GOFragment)
            {
                ((GOFragment) fragment).refreshAtferOTA();
            }
        }
        if (currentFragment != null)
        {
            // The current fragment is refreshed separately since it may not be on the back stack.
            GOFragment current = currentFragment.get();
            if (current != null)
            {
                current.refreshAtferOTA();
            }
        }
    }

    @Override
    public boolean onFastBackgroundDrawingRequested()
    {
        return false;
    }

    @Override
    public String getMetricsViewName()
    {
        return "NO_ANALYTICS";
    }

    /**
     * Swaps the content without adding a back stack entry and returns the new fragment, or null if
     * construction or commit failed.
     */
    @Override
    public Fragment replaceFragment(Class<? extends GOFragment> fragmentClass, Bundle args)
    {
        GOFragment fragment = null;
        try
        {
            GOFragment currentFragment = getTopFragment();
            if (currentFragment != null)
            {
                currentFragment.onFragmentInactive();
            }
            Constructor<? extends GOFragment> ctor = fragmentClass.getConstructor();
            fragment = ctor.newInstance();
            fragment.setHasOptionsMenu(false);
            fragment.setArguments(args);
            // The new fragment is marked active before the transaction is committed.
            fragment.onFragmentActive();

            FragmentTransaction transaction = getFragmentManager().beginTransaction();

            boolean addAnim = true;
            if (args != null && args.getBoolean("com.allevan.android.goevent.fragment.ARGS_NO_TRANSITION_ANIMATION", false))
            {
                addAnim = false;
            }
            if (addAnim)
            {
                transaction.setCustomAnimations(R.animator.fade_in_set, R.animator.fade_out_set);
            }
            this.currentFragment = new WeakReference<GOFragment>(fragment);
            transaction.replace(R.id.fragment, fragment, fragmentClass.getName());
            transaction.commitAllowingStateLoss();
        }
        catch (Exception e)
        {
            Log.e(LOG_TAG, "Error replacing fragment", e);
            fragment = null;
        }

        // On failure any partly built fragment is discarded and null is returned.
        return fragment;
    }

    @Override
    public View getSplashscreenView()
    {
        return splashscreenView;
    }

    @Override
    public View inflateSplashscreenView()
    {
        // The splash screen is added to the decor view, above the drawer layout, with top padding
        // for the status bar.
        splashscreenView = getLayoutInflater().inflate(R.layout.go_splashscreen, getDecorViewGroup(), false);
        splashscreenView.setPadding(0, GCDecorViewHack.getStatusBarHeight(this), 0, 0);

        getDecorViewGroup().addView(splashscreenView);

        return splashscreenView;
    }

    @Override
    public View getInterstitialAdView()
    {
        return interstitialAdView;
    }

    @Override
    public View inflateInterstitialAdView()
    {
        // Inflated and added the same way as the splash screen, on top of the whole window.
        interstitialAdView = getLayoutInflater().inflate(R.layout.interstitial_ad, getDecorViewGroup(), false);
        interstitialAdView.setPadding(0, GCDecorViewHack.getStatusBarHeight(this), 0, 0);

        getDecorViewGroup().addView(interstitialAdView);

        return interstitialAdView;
    }

    @Override
    public View inflateOnBoardingView()
    {
        // This activity is passed as the listener, and the view is removed again in
        // onBoardingIsFinished.
        onBoardingView = new GOOnBoardingView(this, getSupportFragmentManager(), this);
        onBoardingView.setPadding(0, GCDecorViewHack.getStatusBarHeight(this), 0, 0);

        getDecorViewGroup().addView(onBoardingView);

        return onBoardingView;
    }

    @Override
    public void onAllStateProcessed()
    {
        GOConfigManager manager = GOConfigManager.from(this);
        // The "left_menu_open" configuration opens the left drawer instead of activating the
        // content fragment.
        if (manager.getBoolean("left_menu_open"))
        {
            drawerLayout.openDrawer(Gravity.START);
            leftMenuFragment.activateFragmentIfInactive();
        }
        else if (currentFragment != null)
        {
            // The weak reference may already be cleared, in which case no fragment is activated.
            GOFragment fragment = currentFragment.get();
            if (fragment != null)
            {
                fragment.onFragmentActive();
            }
        }

        // Enable Beacon monitoring if permission is set
        GOBeaconManager.from(this).checkPermissionToStartMonitoring(this);
        // Restart Colocator service if needed
        GOColocatorManager.from(getApplication()).startStopIfNeeded(this);
    }

    @Override
    public MenuBar getMenuBar()
    {
        // Null when the layout has no toolbar, since setupMenuBar builds the bar only then.
        return menuBar;
    }


    // *****************************************************************************************************************
    /**** CALLBACKS    **************************************************************************************************/
    // *****************************************************************************************************************

    @Override
    public void resetMenuBar()
    {
        // Reset center view
        if (menuBar.getCenterView() != null)
        {
            // The center view is hidden rather than removed, so a fragment can show it again
            // later.
            menuBar.getCenterView().setVisibility(View.INVISIBLE);
        }
        // Reset right button
        if (menuBar.getCustomRightButton() != audioPlayerButton)
        {
            // Identity checks avoid resetting buttons that are already installed.
            menuBar.setCustomRightButton(audioPlayerButton);
        }
        if (menuBar.getCustomLeftButton() != whatsOnButton)
        {
            menuBar.setCustomLeftButton(whatsOnButton);
        }
    }

    // OnBackStackChangedListener
    @Override
    public void onBackStackChanged()
    {
        // When a flag set by showFeatureFragment or pushFragment is still on, the top fragment is
        // not re-read, but the navigation icon is always updated.
        if (!ignoreBackStackChange)
        {
            GOFragment currentFragment = getTopFragment();
            // The fragment now in the container becomes current and is marked active.
            this.currentFragment = new WeakReference<GOFragment>(currentFragment);
            currentFragment.onFragmentActive();
        }
        updateNavigationButton();
    }

    // ***** OnBoardingListener

    @Override
    public void onBoardingIsFinished()
    {
        // Set that Onboarding is finished
        this.getSharedPreferences("goevent", Context.MODE_PRIVATE).edit().putBoolean(
            GOUtils.getOnBoardingIsFinishedKey(),
            true).apply();

        // The onboarding view is removed after the finished flag is stored; onResume checks that
        // flag before starting beacon monitoring.
        getDecorViewGroup().removeView(onBoardingView);
        // Continues the state sequence that onboarding had paused.
        state.processNextState();

    }



    // *****************************************************************************************************************
    /**** CALLBACKS    **************************************************************************************************/
    // *****************************************************************************************************************

    // ***** LeftMenuFragment.OnLeftMenuFeatureSelected

    @Override
    public void onLeftMenuWidthComputed(int width)
    {
        // Only menus narrower than the full-width threshold shrink the drawer; for example, with a
        // 600 px threshold a 400 px menu sets the drawer to 400 px, while a 700 px one leaves the
        // layout width.
        if (width < getResources().getDimensionPixelSize(R.dimen.left_menu_full_width_threshold))
        {
            ViewGroup.LayoutParams lp = leftDrawer.getLayoutParams();
            lp.width = width;
            leftDrawer.setLayoutParams(lp);
        }
    }

    @Override
    public void onLeftMenuFeatureSelected(String feature)
    {
        try
        {
            // A feature maps first to a fragment; only if that fails is it tried as an activity
            // intent.
            FeatureHelper.FragmentIntent fragIntent =
            FeatureHelper.getFragmentIntentForFeature(getApplicationContext(), feature);
            if (fragIntent == null)
            {
                // Retrieve the intent if associated
                Intent intent = FeatureHelper.getIntentForFeature(this, feature);
                if (intent == null)
                {
                    Log.e(LOG_TAG, "Unknown feature: " + feature);
                }
                else
                {
                    // Start for result when a request code is provided
                    if (intent.hasExtra("com.allevan.android.goevent.extra.REQUEST_CODE"))
                    {
                        // Activities started with a request code report back through
                        // onActivityResult, which forwards them to the top fragment.
                        startActivityForResult(intent, intent.getIntExtra("com.allevan.android.goevent.extra.REQUEST_CODE", 0));
                    }
                    else
                    {
                        startActivity(intent);
                    }
                }
            }
            else
            {
                // The arguments are filled in before the comparison, so a fragment opened from the
                // left menu matches when selected again.
                if (fragIntent.args == null)
                {
                    fragIntent.args = new Bundle();
                }
                fragIntent.args.putBoolean(EXTRA_OPEN_FROM_LEFTMENU, true);
                // Check if a transition is necessary on the current fragment
                if (isFeatureFragmentShowing(fragIntent))
                {
                    // Selecting the feature already on screen only closes the drawer.
                    drawerLayout.closeDrawer(Gravity.START);
                }
                else
                {
                    // Otherwise the content is replaced, the drawer closed and any open popup
                    // hidden.
                    showFeatureFragment(fragIntent);
                    drawerLayout.closeDrawer(Gravity.START);
                    popupDisplayHelper.hideVisiblePopup();
                }
            }
        }
        catch (Exception e)
        {
            Log.e(LOG_TAG, "Error loading feature fragment", e);
        }
    }

    // ***** DrawerLayout.DrawerListener

    @Override
    public void onDrawerSlide(View drawerView, float slideOffset)
    {
        // No need to handle that.
    }

    @Override
    public void onDrawerOpened(View drawerView)
    {
        // The opened frame is matched by identity to tell the matching menu fragment.
        if (drawerView == leftDrawer)
        {
            leftMenuFragment.onOpen();
        }
        else if (drawerView == rightDrawer)
        {
            rightMenuFragment.onOpen();
        }

        // The check uses the stored reference, but the fragment marked inactive is the one in the
        // container.
        if (currentFragment != null)
        {
            GCFragment fragment = getTopFragment();
            if (fragment != null)
            {
                fragment.onFragmentInactive();
            }
        }
    }

    @Override
    public void onDrawerClosed(View drawerView)
    {
        if (drawerView == leftDrawer)
        {
            leftMenuFragment.onClosed();
        }
        else if (drawerView == rightDrawer)
        {
            rightMenuFragment.onClosed();
        }

        // Closing either drawer reactivates the fragment held in currentFragment if it still
        // exists.
        if (currentFragment != null)
        {
            GOFragment fragment = currentFragment.get();
            if (fragment != null)
            {
                fragment.onFragmentActive();
            }
        }
    }

    @Override
    public void onDrawerStateChanged(int newState)
    {
        // No need to handle that.
    }

    /**
     * Ignored when the right menu was never created.
     */
    public void setRightMenuActiveSegment(int activeSegment)
    {
        if (rightMenuFragment != null)
        {
            rightMenuFragment.setActiveFragment(activeSegment);
        }
    }

    /**
     * Push a fragment to the fragment stack replacing the current fragment.
     * @param oldFragment  The fragment being replaced, made inactive.
     * @param fragmentClass  The class of the new fragment.
     * @param args  The arguments that will be returned when requesting the fragment arguments.
     */
    public void pushFragment(GOFragment oldFragment, Class<? extends GOFragment> fragmentClass, Bundle args)
    {
        // Adds a new level on top of the back stack, using a public no-argument constructor of the
        // given class.
        try
        {
            Constructor<? extends GOFragment> ctor = fragmentClass.getConstructor();
            GOFragment fragment = ctor.newInstance();
            fragment.setHasOptionsMenu(false);
            fragment.setArguments(args);
            // The new fragment is marked active before the transaction is committed.
            fragment.onFragmentActive();

            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            // The back stack callback for this push will not re-read the top fragment, since
            // currentFragment is set here directly.
            ignoreBackStackChange = true;
            // The entry name is the full class name, which refreshFragmentsAfterOTA uses as a tag
            // lookup.
            transaction.addToBackStack(fragmentClass.getName());

            boolean addAnim = true;
            if (args != null && args.getBoolean("com.allevan.android.goevent.fragment.ARGS_NO_TRANSITION_ANIMATION", false))
            {
                addAnim = false;
            }
            if (addAnim)
            {
                // Four animations are given so popping this entry also fades, unlike the
                // two-animation replacements.
                transaction.setCustomAnimations(R.animator.fade_in_set, R.animator.fade_out_set, R.animator.fade_in_set, R.animator.fade_out_set);
            }
            currentFragment = new WeakReference<GOFragment>(fragment);
            transaction.replace(R.id.fragment, fragment, fragmentClass.getName());
            transaction.commitAllowingStateLoss();
            // The old fragment is marked inactive only after the commit call; if an exception
            // occurs earlier it stays active.
            oldFragment.onFragmentInactive();
        }
        catch (Exception e)
        {
            Log.e(LOG_TAG, "Error pushing fragment", e);
        }
    }

    /**
     * Opens without checking its current state; toggleDrawer is used for the menu button instead.
     */
    public void showLeftMenu()
    {
        drawerLayout.openDrawer(Gravity.START);
    }

    public void showRightMenu()
    {
        // Called from the delayed first favourite task to show the right menu.
        drawerLayout.openDrawer(Gravity.END);
    }
}
