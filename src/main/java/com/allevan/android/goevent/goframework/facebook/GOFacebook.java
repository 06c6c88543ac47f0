/*
 * Wraps the Facebook SDK login flow: a lazily created singleton initializes the SDK, runs a
 * caller's session task at once when an access token exists, and otherwise starts a login or
 * permission request. Login results reach the shared CallbackManager only when the hosting
 * activity forwards onActivityResult here, which then fires the LoginCallback bound to that task.
 * On a first successful login the user id is stored in private preferences, and a background task
 * pulls profile, music likes and friends from the Graph API into the metrics manager as user
 * properties. Registered user listeners hear about connection changes, and disconnect wipes the
 * stored preferences and logs the SDK out.
 */
package com.allevan.android.goevent.goframework.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.util.Log;
import android.widget.ImageView;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.allevan.android.goevent.R;
import com.allevan.android.goevent.gcframework.util.RoundedImageTransformation;
import com.allevan.android.goevent.goframework.manager.GOAccountManager;
import com.allevan.android.goevent.goframework.manager.GOConfigManager;
import com.allevan.android.goevent.goframework.manager.GOMetricsManager;
import com.allevan.android.goevent.goframework.util.GOUtils;
import com.allevan.android.goevent.modules.base.favorites.FavoritesSyncService;
import com.squareup.picasso.Picasso;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GOFacebook
{
	private static final String LOG_TAG = GOFacebook.class.getSimpleName();

	/**
	 * Requested by the default login in execute; ensurePermissions asks for caller-supplied lists
	 * instead.
	 */
	private static final List<String> READ_PERMISSIONS = Arrays.asList(
		"public_profile",
		"user_friends",
		"email",
		"user_likes"
	);

	/**
	 * Created on the first login or permission request and reused afterwards; while it is null,
	 * onActivityResult drops every result.
	 */
	private CallbackManager callbackManager;
	/**
	 * Listeners are added at most once; they get onUserConnected only after a fresh login and
	 * onUserDisconnected on every disconnect.
	 */
	private List<FacebookUserListener> listeners = new ArrayList<>();
	private static GOFacebook instance;
	/**
	 * Holds the most recent profile load, replaced each time a first login starts a new one.
	 */
	private ProfileLoadTask profileTask;
    /**
     * Optional; when set it rides along on the favorites sync intent, otherwise the service starts
     * without it.
     */
    private ResultReceiver favoritesSyncReceiver;

	/**
	 * Only the first call initializes the SDK and builds the instance; later calls return that
	 * same instance whatever context they pass.
	 */
	public static GOFacebook from(Context context)
	{
		if( instance == null )
		{
			FacebookSdk.sdkInitialize(context);
			FacebookSdk.setApplicationId("YOUR_FACEBOOK_APP_ID");

			instance = new GOFacebook( context );
		}
		return instance;
	}

	public GOFacebook(Context context)
	{
	}

	/**
	 * Connected means only that the SDK holds a current access token, independent of whether a
	 * user id has been stored yet.
	 */
	public boolean isConnected()
	{
		return AccessToken.getCurrentAccessToken() != null;
	}

	/**
	 * After adding, the current state is reported to this listener alone, so a newcomer learns the
	 * state without waiting for the next change.
	 */
	public synchronized void registerUserListener( Context context, FacebookUserListener listener )
	{
		if( !listeners.contains( listener ) )
		{
			listeners.add( listener );
		}
		if( isConnected() )
			listener.onUserConnected(context);
		else
			listener.onUserNotConnected(context);
	}

    public void setFacebookFavoritesSyncReceiver(ResultReceiver receiver)
    {
        favoritesSyncReceiver = receiver;
    }

	/**
	 * Unregistering a listener that was never added does nothing.
	 */
	public synchronized void unregisterUserListener( FacebookUserListener listener )
	{
		if( listeners.contains( listener ) )
		{
			listeners.remove( listener );
		}
	}

	public void execute( Activity hostActivity, FacebookSessionTask task )
	{
		execute( hostActivity, true, task );
	}

	/**
	 * Three outcomes: a token exists, so the task gets sessionOpened synchronously; no token and
	 * login requested, so a login UI starts and the answer arrives later through LoginCallback; no
	 * token and no login, so the task gets sessionClosed and local state is wiped.
	 */
	public void execute( Activity hostActivity, boolean login, FacebookSessionTask task )
	{
		FacebookSdk.sdkInitialize(hostActivity);
		FacebookSdk.setApplicationId("YOUR_FACEBOOK_APP_ID");

		AccessToken session = AccessToken.getCurrentAccessToken();

		if( session == null )
		{
			if( login )
			{
				try
				{
					if( callbackManager == null )
					{
						callbackManager = CallbackManager.Factory.create();
					}

					// Binds this task to the result delivered through callbackManager before the
					// login UI opens, so the outcome can find it.
					LoginManager.getInstance().registerCallback(callbackManager, new LoginCallback(hostActivity, task));
					LoginManager.getInstance().logInWithReadPermissions(hostActivity, READ_PERMISSIONS);
				}
				catch( Exception e )
				{
					Log.e( LOG_TAG, "Error when opening session:"+e );

					// A failed start is reported as sessionClosed and followed by the same cleanup
					// as a logout.
					closeSessionAfterError(hostActivity, task);
				}
			}
			else
			{
				closeSession( hostActivity, task );
			}
		}
		else
		{
			// An existing token skips the login UI entirely: no metrics event, no profile load and
			// no user listener calls happen on this path.
			notifySessionOpened(hostActivity, task);
		}
	}

    private void closeSessionAfterError( Context context, FacebookSessionListener listener )
    {
        if (listener != null)
        {
            listener.sessionClosed(context);
        }
        this.disconnect(context);
    }

	/**
	 * These notify helpers all tolerate a null listener and simply do nothing then.
	 */
	private synchronized void notifySessionOpened( Context context, FacebookSessionListener listener )
	{
		if( listener != null )
		{
			listener.sessionOpened(context);
		}
	}

	private synchronized void closeSession( Context context, FacebookSessionListener listener )
	{
		if( listener != null )
		{
			listener.sessionClosed(context);
		}
		this.disconnect(context);
	}

	private synchronized void notifyPermissionsEnsured( Context context, FacebookSessionListener listener )
	{
		if( listener != null )
		{
			listener.permissionsEnsured(context);
		}
	}

	private synchronized void notifyPermissionsDenied( Context context, FacebookSessionListener listener )
	{
		if( listener != null )
		{
			listener.permissionsDenied(context);
		}
	}

	/**
	 * Called only from the fresh-login branch of handleLoginResult.
	 */
	private synchronized void notifyUserConnected( Context context )
	{
		for( FacebookUserListener listen : listeners )
		{
			listen.onUserConnected(context);
		}
	}

	protected final boolean ensureReadPermissions(Activity hostActivity, FacebookSessionTask task, List<String> permissions)
	{
		return ensurePermissions(hostActivity, task, permissions, false);
	}

	protected final boolean ensurePublishPermissions(Activity hostActivity, FacebookSessionTask task, List<String> permissions)
	{
		return ensurePermissions(hostActivity, task, permissions, true);
	}

	/**
	 * Returns true only when a token exists and already holds every requested permission.
	 * Otherwise, given an activity, it starts a login for the missing set and returns false, the
	 * answer arriving later as permissionsEnsured or permissionsDenied on the task; without an
	 * activity it returns false and asks nothing. Example: asking for ["email"] with granted
	 * {public_profile, email} returns true; asking for ["user_likes"] starts a request and returns
	 * false.
	 */
	private final boolean ensurePermissions( Activity hostActivity, FacebookSessionTask task,
			List<String> permissions, boolean publish )
	{
		Set<String> sessionPermissions = null;

		if( AccessToken.getCurrentAccessToken() != null )
		{
			sessionPermissions =  AccessToken.getCurrentAccessToken().getPermissions();
		}

		if( sessionPermissions == null || !isSubsetOf(permissions, sessionPermissions) )
		{
			// Permission is not granted
			if( hostActivity != null )
			{
				if( callbackManager == null )
				{
					callbackManager = CallbackManager.Factory.create();
				}

				LoginManager.getInstance().registerCallback(callbackManager, new LoginCallback(hostActivity, task));

				try
				{
					// The flag tells LoginCallback this login is a permission request, so success
					// reports permissionsEnsured instead of running the first-login steps.
					task.setPendingPublishReauthorization(true);

					if (publish)
					{
						LoginManager.getInstance().logInWithPublishPermissions(hostActivity, permissions);
					}
					else
					{
						LoginManager.getInstance().logInWithReadPermissions(hostActivity, permissions);
					}
				}
				catch( Exception e )
				{
					Log.e( LOG_TAG, "Error when opening session:"+e );

					task.sessionClosed(hostActivity);
					return false;
				}
			}
			else
			{
				return false;
			}
		}
		else
		{
			return true;
		}

		// Reached once a request has started; the real result comes asynchronously through the
		// callback.
		return false;
	}

	/**
	 * An empty subset always yields true; ["a","b"] against {"a"} fails on "b".
	 */
	protected boolean isSubsetOf(Collection<String> subset, Collection<String> superset)
	{
		for (String string : subset) {
			if (!superset.contains(string)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Clearing the preferences first removes the stored id, so the next login counts as a first
	 * login and reloads the profile. Runs after every closeSession too, even when no one was ever
	 * logged in.
	 */
	public synchronized void disconnect(Context context)
	{
		GOAccountManager accounts = GOAccountManager.from(context);

		SharedPreferences prefs = context.getSharedPreferences(GOUtils.getFacebookPrefId(), Context.MODE_PRIVATE);
		prefs.edit().clear().commit();

		LoginManager.getInstance().logOut();

		accounts.onFacebookLoggedOff();

		GOMetricsManager.from(context).sendEvent("user_fb",
				"logout",
				null,
				null);

		for (FacebookUserListener listener : listeners) {
			listener.onUserDisconnected(context);
		}
	}

	/**
	 * One callback per login request; it reports the outcome to its task and, on a fresh login,
	 * performs the app's first-login work.
	 */
	private class LoginCallback implements FacebookCallback
	{
		private FacebookSessionTask task;
		private final WeakReference<Context> contextRef;

		@Override
		public void onSuccess(Object o)
		{
			handleLoginResult( (LoginResult) o );
		}

		public LoginCallback(Context context, FacebookSessionTask task)
		{
			// Keeps the application context rather than the activity passed in, so the callback
			// does not hold the activity.
			this.contextRef = new WeakReference<>(context.getApplicationContext());

			this.task = task;
		}

		public Context getContext()
		{
			return contextRef.get();
		}

		/**
		 * A pending permission request only clears its flag and reports permissionsEnsured; any
		 * other success counts as a full login.
		 */
		public void handleLoginResult(LoginResult loginResult)
		{
			Context context = contextRef.get();
			if (task != null)
			{
				if (task.getPendingPublishReauthorization()) {
					task.setPendingPublishReauthorization(false);
					notifyPermissionsEnsured(context, task);
				}
				else
				{
					GOMetricsManager.from(context).sendEvent("user_fb",
							"login",
							null,
							null);

					notifySessionOpened(context, task);
					// Dropping the task makes every later onSuccess, onCancel or onError on this
					// callback a no-op, since each checks for a task first.
					task = null;

					// Only when no user id is stored yet, i.e. the first login since the last
					// disconnect.
					if (isFacebookUserInfoUnknown(context)) {

						SharedPreferences prefs = context.getSharedPreferences(GOUtils.getFacebookPrefId(), Context.MODE_PRIVATE);
						SharedPreferences.Editor editor = prefs.edit();
						// Stored before the profile load so a repeated login skips the reload and
						// loadFacebookUserImage can build the picture URL.
						editor.putString(Property.ID, AccessToken.getCurrentAccessToken().getUserId());
						editor.commit();

						profileTask = new ProfileLoadTask();
						// The Graph calls use executeAndWait and block, so they run on the
						// AsyncTask's background thread.
						profileTask.execute(context);
					}

					// Favorites sync starts on each full login only when the feature flag is set
					// in the config.
					if (GOConfigManager.from(context).getBoolean("feature_fav_sync") == true)
					{
						// Favorites
						Intent favoritesSyncIntent = new Intent(context, FavoritesSyncService.class);
                        if (favoritesSyncReceiver!=null)
                            favoritesSyncIntent.putExtra("com.allevan.android.goevent.util.GCSyncService.STATUS_RECEIVER", favoritesSyncReceiver);
                        context.startService(favoritesSyncIntent);
					}

					notifyUserConnected(context);
				}
			}
		}

		/**
		 * A cancel with still no token counts as a closed session, which also disconnects; with a
		 * token present it was a permission request and is reported as denied.
		 */
		@Override
		public void onCancel()
		{
			Context context = contextRef.get();
			if (task != null)
			{
				if (task.getPendingPublishReauthorization())
				{
					task.setPendingPublishReauthorization(false);
				}

				if (!GOFacebook.from(getContext()).isConnected())
					GOFacebook.this.closeSession(context, task);
				else
					notifyPermissionsDenied(context, task);
			}
		}

		/**
		 * Same split as onCancel: without a token the session closes and state is wiped, with one
		 * the permission request is reported as denied.
		 */
		@Override
		public void onError(FacebookException e)
		{
			Context context = contextRef.get();
			if (task != null)
			{
				if (!GOFacebook.from(getContext()).isConnected()) {
					GOFacebook.this.closeSessionAfterError(context, task);
				}
				else
				{
					notifyPermissionsDenied(context, task);
				}
			}
		}
	}

	/**
	 * Callers subclass this to receive session callbacks; it carries the pending-request flag
	 * between ensurePermissions and LoginCallback and routes its permission helpers to the manager
	 * it was built with.
	 */
	public static abstract class FacebookSessionTask implements FacebookSessionListener
	{
		private boolean pendingPublishReauthorization = false;
		private GOFacebook manager;

		public FacebookSessionTask(GOFacebook manager)
		{
			this.manager = manager;
		}

		public void setPendingPublishReauthorization( boolean pending )
		{
			pendingPublishReauthorization = pending;
		}

		public boolean getPendingPublishReauthorization()
		{
			return pendingPublishReauthorization;
		}

		protected final boolean ensureReadPermissions(Activity hostActivity, List<String> permissions)
		{
			return manager.ensureReadPermissions(hostActivity, this, permissions);
		}

		protected final boolean ensurePublishPermissions(Activity hostActivity, List<String> permissions)
		{
			return manager.ensurePublishPermissions(hostActivity, this, permissions);
		}
	}

	public interface FacebookSessionListener
	{
		void sessionOpened( Context context );
		void sessionClosed( Context context );
		void permissionsEnsured( Context context );
		void permissionsDenied( Context context );
	}

	public interface FacebookUserListener
	{
		void onUserConnected(Context context);
		void onUserNotConnected(Context context);
		void onUserDisconnected(Context context);
	}

	public interface Property
	{
		/**
		 * ID serves both as the Graph field name and as the preference key that marks a known
		 * user.
		 */
		String ID = "id";
		String NAME = "name";
		String TIMEZONE = "timezone";
		String LOCALE = "locale";
		String GENDER = "gender";
		String AGE_RANGE_MAX = "age_range_max";
		String AGE_RANGE_MIN = "age_range_min";
		String EMAIL = "email";

		String FRIENDS = "friends";
		String BANDS = "bands";
	}

	/**
	 * The context passed to execute is the first parameter; the load is skipped when it is missing
	 * or the token is gone, and the three fetches run one after another.
	 */
	private class ProfileLoadTask extends AsyncTask<Context, Context, Context>
	{
		@Override
		protected Context doInBackground(Context... params)
		{
			return loadUserData(params);
		}

		protected Context loadUserData( Context ... params )
		{
			Context context = null;

			if( params.length > 0 )
			{
				context = params[0];
			}

			if( context != null && from(context).isConnected() )
			{
				fetchUserInfo( context );

				fetchMusicLikes(context);

				fetchFriends( context );
			}
			return context;
		}
	}

	/**
	 * Requests the profile fields; on a Graph error nothing is sent, and a JSONException from any
	 * required field drops the whole batch.
	 */
	private void fetchUserInfo(Context context )
	{
        Bundle params = new Bundle();
        params.putString("fields", "id,name,email,locale,timezone,gender,age_range");
        params.putString("access_token", AccessToken.getCurrentAccessToken().getToken());
        GraphResponse response = new GraphRequest(AccessToken.getCurrentAccessToken(), "me", params, HttpMethod.GET, null, "v2.8").executeAndWait();

		if( response.getError() == null )
		{
            JSONObject userData = response.getJSONObject();

			try
			{
                Bundle transmittedParams = new Bundle();

                String userId = userData.getString(Property.ID);
                transmittedParams.putString("user_facebook_id", userId);
                if (GOMetricsManager.from(context).isMetricsEnabled())
                    GOMetricsManager.from(context).setIdentity(String.format(Locale.US, "fb_%s", userId));

				transmittedParams.putString("user_email", userData.getString("email"));
				transmittedParams.putString("user_name", userData.getString("name"));

                JSONObject ageRangeJson = userData.getJSONObject("age_range");
                // Each bound stays an empty string when absent or not an integer; for {"min":21}
                // min becomes "21" and max stays empty before both pass through
                // processUserMetricsValue and are joined with a dash.
                String min = "";
                String max = "";
                if ((ageRangeJson != null) && (ageRangeJson.has("min")))
                {
                    try {
                        min = Integer.toString(ageRangeJson.getInt("min"));
                    } catch (JSONException je){}
                }
                if ((ageRangeJson != null) && (ageRangeJson.has("max")))
                {
                    try {
                        max = Integer.toString(ageRangeJson.getInt("max"));
                    } catch (JSONException je){}
                }

                transmittedParams.putString("user_age_range",
                        String.format(Locale.US,
                                "%s-%s",
                                GOMetricsManager.processUserMetricsValue(min),
                                GOMetricsManager.processUserMetricsValue(max)));
                transmittedParams.putString("user_gender", userData.getString("gender"));
                transmittedParams.putString("user_locale", userData.getString("locale"));
                transmittedParams.putString("user_timezone", Integer.toString(userData.getInt("timezone")));

				GOMetricsManager.from(context).setUserProperties(transmittedParams);
			}
			catch (JSONException e)
			{
			}
		}
	}

 	/**
 	 * Collects friend ids page by page, up to 1000 per request, then hands the whole list, the
 	 * number 10 and the two key patterns to setUserPropertiesFromBigArray.
 	 */
 	private void fetchFriends( Context context )
	{
        ArrayList<String> userFriendsList = new ArrayList<>();

        Bundle params;
        params = new Bundle();
        params.putInt("limit", 1000);
        params.putString("fields", "id");

		GraphRequest request = new GraphRequest(AccessToken.getCurrentAccessToken(), "/me/friends", params, HttpMethod.GET, null, "v2.8");
        JSONArray allFriendsJson = new JSONArray();
        // Follow the paging until there is no next page
        do
        {
            GraphResponse response = request.executeAndWait();
            if (response.getError() == null)
            {
                JSONObject json = response.getJSONObject();

                try
                {
                    JSONArray data = json.getJSONArray("data");

                    for( int i = 0; i < data.length(); ++i )
                    {
                        allFriendsJson.put(data.get(i));
                    }

                    // Returns null when there is no next page, which ends the loop; an error or
                    // parse failure also ends it, keeping the friends gathered so far.
                    request = response.getRequestForPagedResults(GraphResponse.PagingDirection.NEXT);

                }
                catch (JSONException e) {
                    request = null;
                }
            }
            else
            {
                request = null;
            }
        }while (request!=null);

        try {
            for( int i = 0; i < allFriendsJson.length(); ++i ) {
                userFriendsList.add(allFriendsJson.getJSONObject(i).getString("id"));
            }
            GOMetricsManager.from(context).setUserPropertiesFromBigArray(userFriendsList,
                    10, "user_friends_list%d", "user_friends_number");
        }catch(JSONException j){
        }
	}

	/**
	 * Reads a single page of up to 1000 music likes and keeps those whose category matches
	 * "Musician/band" in any case, each as "id:name", so id 123 named Foo becomes "123:Foo".
	 */
	private void fetchMusicLikes( Context context )
	{
        Bundle params = new Bundle();
        params.putInt("limit",1000);
        params.putString("fields", "id,name,category");
		GraphResponse response = new GraphRequest(AccessToken.getCurrentAccessToken(), "/me/music", params, HttpMethod.GET, null, "v2.8").executeAndWait();

		if( response.getError() == null )
		{
			String json = response.getJSONObject().toString();

			List<String> list = new ArrayList<>();
			StringBuilder strBuilder = new StringBuilder();

			try
			{
                JSONObject mainJsonObject = new JSONObject(json);
				JSONArray data = mainJsonObject.getJSONArray("data");

				for( int i = 0; i < data.length(); ++i )
				{
					JSONObject band = data.getJSONObject(i);

					String category = band.optString("category");
					if( "Musician/band".equalsIgnoreCase(category) )
					{
                        // The builder is reused and must be reset for each entry.
                        strBuilder.setLength(0);
                        strBuilder.append(band.getString("id"));
                        strBuilder.append(":");
                        strBuilder.append(band.getString("name"));
						list.add( strBuilder.toString() );
					}
				}
			}
			catch( Exception e )
			{
				Log.e( LOG_TAG, "Unable to parse JSON objects" );
			}
            // Runs even after a parse failure, sending the entries collected before it.
            GOMetricsManager.from(context).setUserPropertiesFromBigArray(list,
                    20, "user_bands_likes%d", "user_bands_number");
		}
	}

	/**
	 * A null context answers false, so a login with no context neither stores the id nor starts
	 * the profile load.
	 */
	public boolean isFacebookUserInfoUnknown( Context context )
	{
        if (context != null) {
            SharedPreferences prefs = context.getSharedPreferences(GOUtils.getFacebookPrefId(), Context.MODE_PRIVATE);
            return !prefs.contains(Property.ID);
        }
        else {
            return false;
        }
	}

	/**
	 * The hosting activity must forward its result here; otherwise login and permission callbacks
	 * never fire.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if ( (callbackManager != null))
        {
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }
	}

    /**
     * Builds the Graph picture URL from the stored id, e.g. width 96 and height 96 request a 96x96
     * picture; with no id stored, the id segment is empty.
     */
    public static void loadFacebookUserImage(final ImageView fbImage, int width, int height) {
        if (fbImage != null) {
            SharedPreferences prefs = fbImage.getContext().getSharedPreferences(GOUtils.getFacebookPrefId(), Context.MODE_PRIVATE);
            String url = String.format(Locale.US,
                    "https://graph.facebook.com/%s/picture?width=%d&height=%d",
                    prefs.getString(Property.ID, ""),
                    width,
                    height);

            Picasso.with(fbImage.getContext()).load(url).transform(new RoundedImageTransformation())
                    .into(fbImage);
        }
    }

    public static void loadFacebookUserImage(final ImageView fbImage)
    {
        if (fbImage != null) {
            // Resolve the dimension resource to pixels
            int size = fbImage.getContext().getResources().getDimensionPixelSize(R.dimen.fb_bar_size);
            loadFacebookUserImage(fbImage, size, size);
        }
    }
}
