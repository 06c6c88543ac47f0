/*
 * Builds the app's settings screen from R.xml.settings, giving its rows localized titles from
 * GOTextManager text ids, filling the language and reminder lists, and removing account rows that
 * aren't connected and any category left empty. User changes come back through
 * onSharedPreferenceChanged, which is registered in onResume and removed in onPause. It listens on
 * two files: the screen's own preferences and the GCM prefs file. Each changed key is copied into
 * the "goevent" prefs file or handed to a manager, usually with a metrics event. The GCM "state"
 * key drives the notification toggle through updateNotificationState. A Facebook user listener is
 * registered in onCreate and released in onDestroy, and a reported disconnect removes the Facebook
 * row.
 */
package com.allevan.android.goevent.modules.base.settings;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.text.TextUtils;
import android.view.MenuItem;

import com.google.android.gcm.GCMRegistrar;
import com.allevan.android.goevent.R;
import com.allevan.android.goevent.gcframework.util.GCToastUtils;
import com.allevan.android.goevent.goframework.audio.GOAudioConstants;
import com.allevan.android.goevent.goframework.audio.GOAudioTrackItem;
import com.allevan.android.goevent.goframework.audio.spotify.GOSpotify;
import com.allevan.android.goevent.goframework.facebook.GOFacebook;
import com.allevan.android.goevent.goframework.gcm.GCMExtendedRegistrar;
import com.allevan.android.goevent.goframework.gcm.GCMPackageHelper;
import com.allevan.android.goevent.goframework.gcm.GOGCMRegistrationService;
import com.allevan.android.goevent.goframework.manager.GOAlertManager;
import com.allevan.android.goevent.goframework.manager.GOAudioManager;
import com.allevan.android.goevent.goframework.manager.GOColocatorManager;
import com.allevan.android.goevent.goframework.manager.GOImageManager;
import com.allevan.android.goevent.goframework.manager.GOLocaleManager;
import com.allevan.android.goevent.goframework.manager.GOMetricsManager;
import com.allevan.android.goevent.goframework.manager.GOTextManager;
import com.allevan.android.goevent.goframework.metrics.GOMetricsNameProvider;
import com.allevan.android.goevent.goframework.sqlite.GOSQLiteProvider;
import com.allevan.android.goevent.goframework.util.GOUserSession;
import com.allevan.android.goevent.goframework.util.GOUtils;
import com.allevan.android.goevent.root.mobile.MainMobileActivity;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Acts as its own listener for preference changes, Facebook user events and the metrics view name,
 * so one instance holds all the wiring for the screen.
 */
public class SettingsListFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener, GOFacebook.FacebookUserListener, GOMetricsNameProvider {

	/**
	 * Kept as a field so onUserDisconnected can remove this row after the click listener has only
	 * disabled it.
	 */
	private Preference facebookPreference;
	/**
	 * Shared by the click listeners and onUserDisconnected, which remove rows from it and then
	 * call removeIfEmpty on it.
	 */
	private PreferenceCategory accountCategory;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		final Activity activity = getActivity();
		final Context context = activity.getBaseContext();
		final Context applicationContext = activity.getApplicationContext();
		
		// Paired with unregisterUserListener in onDestroy, so Facebook callbacks reach this
		// fragment for its whole lifetime.
		GOFacebook.from(context).registerUserListener(context, this);
		
		final GOTextManager textManager = GOTextManager.from(context);
		// The "goevent" file is where this screen mirrors sound, notification and colocator
		// choices under GOUtils key names. Both the initial checkbox states and the change
		// handlers use it.
		final SharedPreferences prefs = getActivity().getApplicationContext().getSharedPreferences("goevent", Context.MODE_PRIVATE);

		// Must run before any findPreference call below; until the XML is inflated those lookups
		// would return null.
		addPreferencesFromResource(R.xml.settings);
		facebookPreference = findPreference(getString(R.string.pref_facebook));
		accountCategory = (PreferenceCategory) findPreference(getString(R.string.pref_cat_account));

		findPreference(getString(R.string.pref_cat_language)).setTitle(textManager.getString(104900));
		
		ListPreference pref = ((ListPreference) findPreference(getString(R.string.pref_language)));
		int language = GOLocaleManager.from(getActivity().getBaseContext()).getLanguage();
		List<String> languagesArray = Arrays.asList(context.getResources().getStringArray(R.array.language_code));
		CharSequence[] entries = new CharSequence[languagesArray.size()];
		CharSequence[] entryValues = new CharSequence[languagesArray.size()];
		// Entry values are position strings, not language codes. With three codes the values are
		// "0", "1" and "2", and the label for each is that locale's own display name.
		// onSharedPreferenceChanged parses the chosen value back into an int for
		// setPreferedLanguage.
		for (int i = 0; i < languagesArray.size(); i++) {
			Locale locale = new Locale(languagesArray.get(i));
			entries[i] = formatLocaleName(locale);
			entryValues[i] = Integer.toString(i);
		}
		
		pref.setEntries(entries);
		pref.setEntryValues(entryValues);		
		// Selects by value, so the int from getLanguage must be a position in the same
		// language_code order.
		pref.setValue(String.valueOf(language));
		pref.setDialogTitle(textManager.getString(104900));
		pref.setTitle(formatLocaleName(GOLocaleManager.from(context).getLocale()));
		// With only one language the enabled state and summary from the XML are left as they are.
		if (GOLocaleManager.from(context).getLangSize() > 1) {
			pref.setSummary(textManager.getString(104912));
			pref.setEnabled(true);
		}

		((PreferenceCategory) findPreference(getString(R.string.pref_cat_sound))).setTitle(textManager.getString(104906));
		MultilineCheckBoxPreference soundPref = (MultilineCheckBoxPreference) findPreference(getString(R.string.pref_sound));	
		soundPref.setTitle(textManager.getString(104903));
		soundPref.setSummary(textManager.getString(104907));
		// A missing key reads as true, so sound starts checked until the user turns it off.
		soundPref.setChecked(prefs.getBoolean(GOUtils.getSound(), true));

		accountCategory.setTitle(textManager.getString(104901));
		PreferenceCategory favoritesCategory = (PreferenceCategory) findPreference(getString(R.string.pref_cat_favorites));
		ListPreference favoritesReminder = (ListPreference) findPreference(getString(R.string.pref_favorites_reminder));
		favoritesCategory.setTitle(textManager.getString(104918));
		favoritesReminder.setTitle(textManager.getString(51802));
		favoritesReminder.setDialogTitle(favoritesReminder.getTitle());
		// Reads the current choice from GOAlertManager, not from the list, so it can run before
		// the entries are set.
		updateAlertSummary(favoritesReminder);
		CharSequence[] timeBeforeEntries = GOAlertManager.getStringAlertTimeBeforeStrings(context);
		CharSequence[] timeBeforeEntryValues = new CharSequence[timeBeforeEntries.length];
		// Same index-string scheme as the language list. setValueIndex below then selects by
		// position, so the alert manager's choice index must match the order of the strings array.
		for (int i = 0; i < timeBeforeEntryValues.length; i++) {
			timeBeforeEntryValues[i] = Integer.toString(i);
		}
		favoritesReminder.setEntries(timeBeforeEntries);
		favoritesReminder.setEntryValues(timeBeforeEntryValues);
		favoritesReminder.setValueIndex(GOAlertManager.from(context).getAlertTimeChoiceIndex());
		
		removeIfEmpty(favoritesCategory);

		Preference deezerPref = findPreference(getString(R.string.pref_deezer));
		// The Deezer row stays only when a session object exists and reports a valid session;
		// otherwise it is dropped from the account category.
		if(GOUserSession.from(context).getGCDeezer() != null && GOUserSession.from(context).getGCDeezer().isSessionValid()) {
			deezerPref.setIcon(GOImageManager.from(context).getDesignDrawable("design_icon_deezer"));
			// Text 104902 is a format string filled with the service name text, the same pattern
			// used for the Facebook and Spotify rows.
			deezerPref.setTitle(String.format(Locale.US, textManager.getString(104902), textManager.getString(136)));
			deezerPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					// Disconnects, then removes the row and, if that was the last account row, the
					// whole category.
					GOUserSession.from(context).getGCDeezer().disconnectFromDeezer(activity);
					accountCategory.removePreference(deezerPref);
					removeIfEmpty(accountCategory);
					return true;
				}
			});
		} else {
			accountCategory.removePreference(deezerPref);
		}
	
		if(GOFacebook.from(context).isConnected()) {		
			facebookPreference.setIcon(GOImageManager.from(context).getDesignDrawable("design_icon_facebook"));
			facebookPreference.setTitle(String.format(Locale.US, textManager.getString(104902), textManager.getString(132)));
			facebookPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					// Only disables the row here. It is removed later in onUserDisconnected, once
					// GOFacebook reports the disconnect to this listener.
					facebookPreference.setEnabled(false);
					GOFacebook.from(context).disconnect(context);
					return true;
				}
			});
		} else {
			accountCategory.removePreference(facebookPreference);
		}

		final Preference spotifyPreference = findPreference(getString(R.string.pref_spotify));
		// Kept when the token is valid now or can still be refreshed, so an expired but
		// refreshable login still offers logout.
		if(GOSpotify.isTokenValid(context) || GOSpotify.canRefreshToken(context)) {	
			spotifyPreference.setIcon(GOImageManager.from(context).getDesignDrawable("design_icon_spotify"));
			spotifyPreference.setTitle(String.format(Locale.US, textManager.getString(104902), textManager.getString(137)));
			spotifyPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					GOSpotify.logout(context);
					// If the current audio source is Spotify, then stop it
					GOAudioTrackItem track = GOAudioManager.from(context).getCurrentTrack();
					// Playback is stopped only when the current track is a Spotify one; audio from
					// other sources keeps playing after logout.
					if (track != null && track.getAudioType() == GOAudioConstants.AudioType.AudioTypeSpotify) {
						GOAudioManager.from(context);
						GOAudioManager.clear();
						GOAudioManager.from(context).stop();
					}
					accountCategory.removePreference(spotifyPreference);
					removeIfEmpty(accountCategory);
					return true;
				}
			});
		} else {
			accountCategory.removePreference(spotifyPreference);
		}

		// By now up to three account rows may have been removed, so the category is dropped if
		// none are left.
		removeIfEmpty(accountCategory);
		PreferenceCategory notifCategory = ((PreferenceCategory) findPreference(getString(R.string.pref_cat_notif)));
		notifCategory.setTitle(textManager.getString(104904));

		// Without a sender id the whole notification category is removed. updateNotificationState
		// checks the same condition, because the toggle it looks up would then be absent.
		if (!TextUtils.isEmpty(GCMExtendedRegistrar.SENDER_ID)) {
			((MultilineCheckBoxPreference) findPreference(getString(R.string.pref_notification))).setTitle(textManager.getString(104904));

			MultilineCheckBoxPreference pref_notification_sound = (MultilineCheckBoxPreference) findPreference(getString(R.string.pref_notification_sound));
			pref_notification_sound.setTitle(textManager.getString(104903));
			// Sound and vibration both default to true when their keys are missing.
			pref_notification_sound.setChecked(prefs.getBoolean(GOUtils.getNotificationSound(), true));

			MultilineCheckBoxPreference pref_notification_vibration = (MultilineCheckBoxPreference) findPreference(getString(R.string.pref_notification_vibration));	
			pref_notification_vibration.setTitle(textManager.getString(104905));
			pref_notification_vibration.setChecked(prefs.getBoolean(GOUtils.getNotificationVibration(), true));
		} else {
			PreferenceScreen screen = (PreferenceScreen) findPreference(getString(R.string.pref_screen));
			screen.removePreference(notifCategory);
		}
		
		((PreferenceCategory) findPreference(getString(R.string.pref_cat_metrics))).setTitle(textManager.getString(104913));
		MultilineCheckBoxPreference metricsPreference = (MultilineCheckBoxPreference) findPreference(getString(R.string.pref_metrics));
		metricsPreference.setTitle(textManager.getString(104914));
		metricsPreference.setSummary(textManager.getString(104915));
		metricsPreference.setChecked(GOMetricsManager.from(context).isMetricsEnabled());
	
		MultilineCheckBoxPreference colocatorPreference = (MultilineCheckBoxPreference) findPreference(getString(R.string.pref_colocator));
		if (GOColocatorManager.from(context).isAvailable()) {
			colocatorPreference.setTitle(textManager.getString(106701));
			colocatorPreference.setSummary(textManager.getString(106702));
			// The stored flag means "disabled", so the checkbox shows its negation. A missing key
			// reads as false and leaves the box checked.
			colocatorPreference.setChecked(!prefs.getBoolean(GOUtils.getColocatorDisable(), false));
		} else {
			// Looked up again as the parent of the colocator row, so the unavailable feature
			// vanishes from the metrics category.
			final PreferenceCategory targetCategory = (PreferenceCategory) findPreference(getString(R.string.pref_cat_metrics));
			targetCategory.removePreference(colocatorPreference);
		}

		Preference privacyPolicyPreference = findPreference(getString(R.string.pref_privacy_policy));
		privacyPolicyPreference.setTitle(textManager.getString(104916));
		// Event on privacy policy
		privacyPolicyPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				GOTextManager manager = GOTextManager.from(applicationContext);
				String url = manager.getString(104917);
				// The view is logged before the browser is opened, with the URL encoded by the
				// metrics manager, so it is counted even if opening fails below.
				GOMetricsManager.from(context).sendView(String.format(Locale.US, "/external/%s", GOMetricsManager.encodeUrlTheMetricsWay(url)));
				try {
					// startActivity throws when no installed app can handle the URL. The catch
					// turns that into a short toast instead of a crash.
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
				} catch (Exception e) {
					GCToastUtils.showShortToast(applicationContext, manager.getString(112), "ERROR_DEFAULT");
				}
				return true;
			}

		});
	}

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Matches the registration in onCreate so GOFacebook keeps no reference to a destroyed
        // fragment.
        GOFacebook.from(getActivity().getBaseContext()).unregisterUserListener(this);
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Only the home button is handled, by closing the activity. Other items return false and
		// are left to other handlers.
		boolean result = false;
		switch (item.getItemId()) {
		case android.R.id.home:
			getActivity().finish();
			result = true;
			break;
		}
		return result;
	}

	/**
	 * A stored time of -1L selects the fixed text 51804. Any other value is turned into a string
	 * by GOAlertManager and placed into format text 104919.
	 */
	private void updateAlertSummary(ListPreference favoritesReminder) {
		GOTextManager textManager = GOTextManager.from(getActivity().getBaseContext());
		if (GOAlertManager.from(getActivity().getBaseContext()).getAlertTimeBefore() == -1L) {
			favoritesReminder.setSummary(textManager.getString(51804));
		} else {
			String alertString = GOAlertManager.getStringAlertTimeBefore(getActivity().getBaseContext(), GOAlertManager.from(getActivity().getBaseContext()).getAlertTimeBefore());
			favoritesReminder.setSummary(String.format(Locale.US, textManager.getString(104919), alertString));
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// The listener is off while paused, so a registration state change made in the meantime is
		// picked up here before listening resumes.
		updateNotificationState();

		// The screen's preferences carry the user's toggles; the GCM prefs file carries the
		// "state" key that drives the notification toggle.
		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
		getActivity().getApplicationContext().getSharedPreferences(GOUtils.getGCMPrefs(), Context.MODE_PRIVATE).registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Matches onResume, so change callbacks, which call getActivity(), only run while the
		// fragment is resumed.
		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
		getActivity().getApplicationContext().getSharedPreferences(GOUtils.getGCMPrefs(), Context.MODE_PRIVATE).unregisterOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onSharedPreferenceChanged(final SharedPreferences sharedPreferences, final String key) {
		// A null key gives nothing to match, so the callback returns without doing anything.
		if (key == null) {
			return;
		}		
		// "state" is the key written to the GCM prefs file. Every other branch matches a key from
		// the settings screen.
		if (key.equals("state")) {
			updateNotificationState();
		} else if (key.equals(getString(R.string.pref_language))) {
			// The database is closed before the locale switch, and then the whole app task is
			// restarted.
			GOSQLiteProvider.getInstance(getActivity().getBaseContext()).getDatabase().close();	
			// The stored value is the position string set in onCreate; "0" is used if it is
			// missing.
			final int value = Integer.parseInt(sharedPreferences.getString(key, "0"));

			GOLocaleManager localeManager = GOLocaleManager.from(getActivity().getBaseContext());
			localeManager.setPreferedLanguage(value);

			final ListPreference langPreference = (ListPreference) findPreference(key);
			langPreference.setTitle(formatLocaleName(localeManager.getLocale()));
			Intent intent = new Intent(getActivity().getBaseContext(), MainMobileActivity.class);
			// NEW_TASK with CLEAR_TASK drops the existing activity stack so the main activity
			// starts fresh. The extra tells it the language changed, and this activity then
			// finishes.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			intent.putExtra("com.allevan.android.goevent.LANGUAGE_CHANGED", true);
			startActivity(intent);
			getActivity().finish();
		} else if (key.equals(getString(R.string.pref_notification))) {
			boolean notifValue = sharedPreferences.getBoolean(key, false);
			if(notifValue) {
				// Check for existing registration
				String regId = GCMRegistrar.getRegistrationId(getActivity().getBaseContext());
				// When a registration id already exists, the registration service is sent that id
				// with the register action instead of starting a new registration.
				if(!TextUtils.isEmpty(regId)){
					Intent registrationService = new Intent(getActivity().getBaseContext(), GOGCMRegistrationService.class);
					registrationService.setAction(GCMPackageHelper.getActionRegisterIntentName(getActivity().getApplicationContext()));
					registrationService.putExtra("com.allevan.android.goevent.extra.REGISTRATION_ID", regId);
					getActivity().getBaseContext().startService(registrationService);	
				} else {
					GCMExtendedRegistrar.register(getActivity().getBaseContext());	
				}
			} else {
				// Unregisters only when there is an id to unregister.
				if (!TextUtils.isEmpty(GCMRegistrar.getRegistrationId(getActivity().getBaseContext()))) {
					GCMExtendedRegistrar.unregister(getActivity().getBaseContext());	
				}
			}
			SharedPreferences prefs = getActivity().getApplicationContext().getSharedPreferences("goevent", Context.MODE_PRIVATE);
			// Written with commit, which is synchronous, while the other toggles use apply, which
			// writes in the background.
			prefs.edit().putBoolean(GOUtils.getNotification(), notifValue).commit();
			GOMetricsManager.from(getActivity().getBaseContext()).sendEvent("user_settings_notif", "change", notifValue ? "on" : "off", null);
		} else if (key.equals(getString(R.string.pref_notification_sound))) {
			boolean notifValue = sharedPreferences.getBoolean(key, true);
			SharedPreferences prefs = getActivity().getApplicationContext().getSharedPreferences("goevent", Context.MODE_PRIVATE);
			prefs.edit().putBoolean(GOUtils.getNotificationSound(), notifValue).apply();
			GOMetricsManager.from(getActivity().getBaseContext()).sendEvent("user_settings_notif_sound", "change", notifValue ? "on" : "off", null);
		} else if (key.equals(getString(R.string.pref_notification_vibration))) {
			boolean notifValue = sharedPreferences.getBoolean(key, true);
			SharedPreferences prefs = getActivity().getApplicationContext().getSharedPreferences("goevent", Context.MODE_PRIVATE);
			prefs.edit().putBoolean(GOUtils.getNotificationVibration(), notifValue).apply();
			GOMetricsManager.from(getActivity().getBaseContext()).sendEvent("user_settings_notif_vibrate", "change", notifValue ? "on" : "off", null);
		} else if (key.equals(getString(R.string.pref_sound))) {
			boolean soundValue = sharedPreferences.getBoolean(key, true);
			SharedPreferences prefs = getActivity().getApplicationContext().getSharedPreferences("goevent", Context.MODE_PRIVATE);
			prefs.edit().putBoolean(GOUtils.getSound(), soundValue).apply();
			GOMetricsManager.from(getActivity().getBaseContext()).sendEvent("user_settings_sound", "change", soundValue ? "on" : "off", null);
		} else if (key.equals(getString(R.string.pref_metrics))) {
			boolean metricsEnabled = sharedPreferences.getBoolean(key, true);
			// Metrics go straight to the manager and are not mirrored into the "goevent" file.
			GOMetricsManager.from(getActivity().getBaseContext()).setActive(metricsEnabled);
		} else if (key.equals(getString(R.string.pref_colocator))) {
			// Inverted again, so checked is stored as "not disabled", matching the read in
			// onCreate.
			boolean colocatorDisabled = !sharedPreferences.getBoolean(key, false);
			SharedPreferences prefs = getActivity().getApplicationContext().getSharedPreferences("goevent", Context.MODE_PRIVATE);
			prefs.edit().putBoolean(GOUtils.getColocatorDisable(), colocatorDisabled).apply();
			GOMetricsManager.from(getActivity().getBaseContext()).sendEvent("user_settings_colocator", "change", colocatorDisabled ? "off" : "on", null);
			// Runs after the flag is stored, so the manager sees the new value when deciding
			// whether to start or stop.
			GOColocatorManager.from(getActivity().getBaseContext()).startStopIfNeeded(getActivity());
		} else if (key.equals(getString(R.string.pref_favorites_reminder))) {
			// The position string is parsed and stored as the alert index. The summary is then
			// rebuilt from the manager's stored time.
			GOAlertManager.from(getActivity().getBaseContext()).setAlertTimeBeforeIndex(Integer.parseInt(sharedPreferences.getString(key, "0")));
			updateAlertSummary((ListPreference) findPreference(getString(R.string.pref_favorites_reminder)));
		}
	}

	private void updateNotificationState() {
		if (!TextUtils.isEmpty(GCMExtendedRegistrar.SENDER_ID)) {
			GOTextManager textManager = GOTextManager.from(getActivity().getBaseContext());
			MultilineCheckBoxPreference pref = (MultilineCheckBoxPreference) findPreference(getString(R.string.pref_notification));

			SharedPreferences prefs = getActivity().getApplicationContext().getSharedPreferences(GOUtils.getGCMPrefs(), Context.MODE_PRIVATE);
			// A missing state reads as -1 and falls to the default branch, leaving the toggle as
			// it was. The toggle is locked while registering (checked) and unregistering (unchecked).
			int state = prefs.getInt("state", -1);

			switch (state) {
			case GCMExtendedRegistrar.STATE_UNREGISTERED:
				pref.setEnabled(true);
				pref.setChecked(false);
				pref.setSummary(textManager.getString(104909));
				break;
			case GCMExtendedRegistrar.STATE_REGISTERING:
				pref.setEnabled(false);
				pref.setChecked(true);
				pref.setSummary(textManager.getString(104910));
				break;
			case GCMExtendedRegistrar.STATE_REGISTERED:
				pref.setEnabled(true);
				pref.setChecked(true);
				pref.setSummary(textManager.getString(104908));
				break;
			case GCMExtendedRegistrar.STATE_UNREGISTERING:
				pref.setEnabled(false);
				pref.setChecked(false);
				pref.setSummary(textManager.getString(104911));
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Gives the locale's name in its own language with the first character uppercased by that
	 * locale's rules. For example, French gives "français", which becomes "Français".
	 */
	private String formatLocaleName(Locale locale) {
		String result = locale.getDisplayName(locale);
		// Names of length 0 or 1 take this branch, so substring(0, 1) never runs on an empty
		// string, where it would throw.
		if (result.length() <= 1) {
			result = result.toUpperCase(locale);
		} else {
			result = result.substring(0, 1).toUpperCase(locale) + result.substring(1);
		}
		return result;
	}

	/**
	 * Removes a category from the root screen once it has no child rows left. A category that
	 * still has rows is untouched.
	 */
	private void removeIfEmpty(PreferenceCategory category) {
		if(category.getPreferenceCount() == 0) {	
			PreferenceScreen screen = (PreferenceScreen) findPreference(getString(R.string.pref_screen));
			screen.removePreference(category);
		}
	}

    @Override
    public String getMetricsViewName() {
        // Fixed view name this screen reports to metrics.
        return "/settings";
    }

    /**
     * Nothing to do here; whether the Facebook row appears is decided once in onCreate.
     */
    @Override
    public void onUserConnected(Context context) {

    }

    @Override
    public void onUserDisconnected(Context context) {
        // Completes the disconnect started by the row's click listener by removing the disabled
        // row and, if it was the last one, the account category.
        accountCategory.removePreference(facebookPreference);
        removeIfEmpty(accountCategory);
    }

    /**
     * No-op, like onUserConnected; the row's presence was already decided in onCreate.
     */
    @Override
    public void onUserNotConnected(Context context) {

    }
}
