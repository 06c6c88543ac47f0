package com.allevan.android.goevent.goframework.util;

import android.util.SparseArray;

import com.allevan.android.goevent.goframework.manager.GOTutorialManager;

/**
 * Names for preferences files and keys. Most keys end with "_" + STORAGE_SCOPE, so changing that
 * suffix leaves values stored under the old keys unreachable.
 */
public class GOUtils {
	
	public static final String SHARED_PREFS = "goevent";

	public static final String NOTIFICATION_PREFS = "notifications";
	public static final String BEACON_PREFS = "beacons";

	// suffix appended to the preference keys
	private static final String STORAGE_SCOPE = "hamburgcruisedays2017_3db468cb";

	public interface BaseType {
		public static final int EVENT = 0;
		public static final int SHOW = 1;
		public static final int ARTIST = 2;
		public static final int PERFORMANCE = 3;
		public static final int VENUE = 4;
		/**
		 * The value 5 is unused, so the numbering is not contiguous.
		 */
		public static final int DATE = 6;
		public static final int HTML = 7;
		public static final int AD = 8;


		public int getBaseType();
	}

	public interface Name {
		public static final String EVENT = "event";
		public static final String SHOW = "show";
		public static final String ARTIST = "artist";
		public static final String PERFORMANCE = "performance";
		public static final String VENUE = "venue";
	}
	
	/**
	 * Name of the GCM preferences file, built as "gcm_" followed by the scope.
	 */
	public static String getGCMPrefs() {
		return "gcm_" + STORAGE_SCOPE;
	}

	//GcUser
	private static final String GC_USER_ID_KEY = "gc_user_id";
	private static final String LOCATION_NEVER_ASK_AGAIN = "location_never_ask_again";

	/**
	 * This key and the location key below are returned without the scope suffix, unlike the
	 * others.
	 */
	public static String getGcUserIdKey(){
		return GC_USER_ID_KEY;
	}

	public static String getLocationNeverAskAgain(){
		return LOCATION_NEVER_ASK_AGAIN;
	}

	/**
	 * This key indicates the last launched applications version.
	 */
	private static final String APPLICATION_VERSION_KEY = "application_version";
	public static String getApplicationVersionKey(){
		return APPLICATION_VERSION_KEY + "_" + STORAGE_SCOPE;
	}

	/**
	 * This key indicates the last saved favorite ids
	 */
	private static final String FAVORITES_KEY = "favorites";
	public static String getFavoriteKey(){
		return FAVORITES_KEY + "_" + STORAGE_SCOPE;
	}

	/**
	 * This key indicates if the terms of use have been accepted.
	 */
	private static final String TERM_OF_USE_KEY = "termsofuse";
	public static String getTermOfUseKey(){
		return TERM_OF_USE_KEY + "_" + STORAGE_SCOPE;
	}

	/**
	 * This key indicates the time to subtract from the alert date
	 */
	private static final String ALERT_TIME_KEY = "alert_time_before";
	public static String getAlertTimeKey(){
		return ALERT_TIME_KEY + "_" + STORAGE_SCOPE;
	}

	/**
	 * This key indicates the last saved state
	 */
	private static final String STARTING_STATE_KEY = "state";
	public static String getStartingStateKey(){
		return STARTING_STATE_KEY + "_" + STORAGE_SCOPE;
	}

	/**
	 * This key indicates whether the teaser has been displayed
	 */
	private static final String TEASER_KEY = "teaser_displayed";
	public static String getTeaserKey(){
		return TEASER_KEY + "_" + STORAGE_SCOPE;
	}


	private static final String FB_PLACES_ON_MAP_BUBBLE_KEY = "fb_places_first_time";
	public static String getFbPlacesOnMapKey(){
		return FB_PLACES_ON_MAP_BUBBLE_KEY + "_" + STORAGE_SCOPE;
	}

	/**
	 * The Type's toString() text becomes part of the stored key, so changing that text orphans the
	 * stored flag.
	 */
	public static String getTutorialKey(GOTutorialManager.Type type) {
		return "tutorial_displayed_" + type.toString() + "_" + STORAGE_SCOPE;
	}

	public static String getDeviceId() {
		return "device_id" + "_" + STORAGE_SCOPE;
	}


	public static String getAudioQuizBestScore(){
		return "audio_quiz_best_score" + "_" + STORAGE_SCOPE;
	}

	/**
	 * Get the preference key associated to the given taquin id
	 */
	public static String getTaquin(String taquinId){
		// The id comes after the scope, e.g. id "7" gives "taquin_<scope>_7", so every taquin has
		// its own key.
		return "taquin" + "_" + STORAGE_SCOPE + "_"+ taquinId;
	}

	/**
	 * Return the generator key for the Deezer Preferences
	 *
	 * @return String
	 */
	public static String getDeezer(){
		return "deezer" + "_" + STORAGE_SCOPE;
	}

	/**
	 * Return the generator key for the Language Preferences
	 *
	 * @return String
	 */
	public static String getLanguage(){
		return "language" + "_" + STORAGE_SCOPE;
	}

	/**
	 * Return the generator key for the Notification Preferences
	 *
	 * @return String
	 */
	public static String getNotification() { return "notification" + "_" + STORAGE_SCOPE ; }
	public static String getNotificationSound() { return "notification_sound" + "_" + STORAGE_SCOPE ; }
	public static String getNotificationVibration() { return "notification_vibration" + "_" + STORAGE_SCOPE ; }
	public static String getSound() { return "sound" + "_" + STORAGE_SCOPE ; }


	/**
	 * Return the generator key for the GcUser Preferences
	 *
	 * @return String
	 */
	public static String getGcUser() { return "gc_user" + "_" + STORAGE_SCOPE ; }

	//whether the music recommender has been used
	public static String getMusicRecommenderHasBeenUsed() { return "music_recommender_has_been_used" + "_" + STORAGE_SCOPE ; }
	//whether the music recommender has given some results
	public static String getMusicRecommenderHasResults() { return "music_recommender_has_results" + "_" + STORAGE_SCOPE ; }

	// use to know if the animation in the favorites page has been played,
	public static String getFirstFavoriteAnimationPerformed() { return "favorite_reminder_animation_performed" + "_" + STORAGE_SCOPE ;}

	public static String getFacebookPrefId(){
		return "facebook" + "_" + STORAGE_SCOPE;
	}

	//use with a prefs file , to know the rdio access token
	public static String getRdioAccessToken(){ return "rdio_access_token" + "_" + STORAGE_SCOPE;}
	//use with a prefs file , to know the rdio access token secret
	public static String getRdioAccessTokenSecret(){ return "rdio_access_token_secret" + "_" + STORAGE_SCOPE;}

	public static String getMetricsKey() {
		return "metrics" + "_" + STORAGE_SCOPE;
	}

	public static String getMetricsFacebookIdKey() {
		return "metrics_facebook_id" + "_" + STORAGE_SCOPE;
	}

	public static String getMetricsFacebookIdentityTimeKey() {
		return "metrics_facebook_identity_time" + "_" + STORAGE_SCOPE;
	}

	// the key to store the spotify access to tokens
	public static String getSpotifyAccessToken() {return "spotifyAccessToken" + "_" + STORAGE_SCOPE; }
	public static String getSpotifyTokenExpiration() {return "spotifyTokenExpiration" + "_" + STORAGE_SCOPE; }
	public static String getSpotifyClientAccessToken() {return "spotifyClientAccessToken" + "_" + STORAGE_SCOPE; }
	public static String getSpotifyClientTokenExpiration() {return "spotifyClientTokenExpiration" + "_" + STORAGE_SCOPE; }
	public static String getSpotifyIsPremium() {return "spotifyIsPremium" + "_" + STORAGE_SCOPE; }


	public static String getFriendsFinderOnboardingStageKey(){
		return "friends_finder_onboarding_stage" + "_" + STORAGE_SCOPE;
	}
	public static String getFriendsFinderSharingActivated(){
		return "friends_finder_sharing_activated" + "_" + STORAGE_SCOPE;
	}
	public static String getFriendsFinderMaxFiendsOnMapKey(){
		return "friends_finder_max_friends_on_map" + "_" + STORAGE_SCOPE;
	}
	public static String getSpotifyRefreshToken() {return "spotifyRefreshToken" + "_" + STORAGE_SCOPE; }

	public static String getColocatorDisable(){
		return "colocatorDisable" + "_" + STORAGE_SCOPE;
	}


	public static String getOnBoardingIsFinishedKey(){
		return "onboarding_is_finished" + "_" + STORAGE_SCOPE;
	}

	// used to store friends/favorites prefs
	public static String getFiendsFavoritePrefsKey(){
		return "friends_favorites_prefs_key" + "_" + STORAGE_SCOPE;
	}

	public static String getShareFavoritesKey(){
		return "share_favorites" + "_" + STORAGE_SCOPE;
	}


	public static String getMapPersonalMarkersKey() {
		return "map_personal_markers" + "_" + STORAGE_SCOPE;
	}
	public static String getMapSearchResultTypeKey() {
		return "map_search_result_type" + "_" + STORAGE_SCOPE;
	}
	public static String getMapSearchResultIdKey() {
		return "map_search_result_id" + "_" + STORAGE_SCOPE;
	}

	/**
	 * Maps the BaseType numbers 0 to 4 to their Name strings. These keys must stay in step with
	 * the BaseType constants. DATE, HTML and AD have no entry.
	 */
	private static SparseArray<String> typeNames = new SparseArray<String>();
	static {
		typeNames.put(BaseType.EVENT, Name.EVENT);
		typeNames.put(BaseType.SHOW, Name.SHOW);
		typeNames.put(BaseType.ARTIST, Name.ARTIST);
		typeNames.put(BaseType.PERFORMANCE, Name.PERFORMANCE);
		typeNames.put(BaseType.VENUE, Name.VENUE);
	}

	/**
	 * A linear scan over the five entries. An unknown or null name yields 0, which cannot be told
	 * apart from "event".
	 */
	public static int getTypeForName(final String name){
		int type = 0;
		final int count = typeNames.size();
		for (int i=0; i<count; ++i) {
			if (typeNames.valueAt(i).equals(name)) {
				type = typeNames.keyAt(i);
				break;
			}
		}
		return type;
	}

	/**
	 * Returns null for any type without a name, e.g. 6 (DATE).
	 */
	public static String getNameForType(final int type){
		return typeNames.get(type);
	}
}
