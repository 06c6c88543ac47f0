/*
 * Runs on the IntentService worker thread, one intent at a time, so the blocking HTTP call is fine
 * here. It reads the signed-in Facebook id from private preferences and builds a JSON body from
 * the account and favourite managers. It POSTs that body to the account URL for that id. Every
 * failure along the way, from a missing user to an HTTP error, ends in one catch and one
 * STATUS_ERROR report.
 */
package com.allevan.android.goevent.modules.base.favorites;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.ResultReceiver;
import android.util.Log;

import com.allevan.android.goevent.goframework.facebook.GOFacebook;
import com.allevan.android.goevent.goframework.manager.GOAccountManager;
import com.allevan.android.goevent.goframework.manager.GOFavoriteManager;
import com.allevan.android.goevent.goframework.util.GOUtils;
import com.allevan.android.goevent.goframework.util.GOWebServiceUtils;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.util.Locale;

/**
 * Sends the user's favourites ("type:id" entries) and whether the user shares them with friends
 * to the account server, for the Facebook user signed in. The optional STATUS_RECEIVER extra is
 * told STATUS_FINISHED or STATUS_ERROR.
 */
public class FavoritesSyncService extends IntentService {

    private static final String LOG_TAG = FavoritesSyncService.class.getSimpleName();

    public static final String STATUS_RECEIVER = "com.allevan.android.goevent.util.GCSyncService.STATUS_RECEIVER";
    public static final int STATUS_FINISHED = 1;
    /**
     * Sent to the receiver when any step failed; also the starting status, so only a full success
     * changes it.
     */
    public static final int STATUS_ERROR = 2;

    /**
     * Content type of the POST body: JSON in UTF-8.
     */
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    public FavoritesSyncService() {
        // The log tag doubles as the worker thread's name.
        super(LOG_TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Optional: when absent the outcome is only logged.
        final ResultReceiver receiver = intent.getParcelableExtra(STATUS_RECEIVER);
        int status = STATUS_ERROR;
        try {
            // The Facebook id stored at sign-in; without it there is no account to sync to.
            final String userId = getSharedPreferences(GOUtils.getFacebookPrefId(), Context.MODE_PRIVATE).getString(GOFacebook.Property.ID, null);
            if (userId == null) {
                throw new IOException("No user signed in");
            }
            // Example body: {"share":true,"favorites":["0:12","2:5"]}, the sharing flag and every
            // favourite as a "type:id" string.
            final JSONObject body = new JSONObject();
            body.put("share", GOAccountManager.from(this).isFavoriteSharingEnabled());
            body.put("favorites", new JSONArray(GOFavoriteManager.from(this).getFavorites()));

            // The user id is formatted into the update URL with Locale.US, so digits stay ASCII on
            // any device language.
            final Request request = new Request.Builder()
                    .url(String.format(Locale.US, GOWebServiceUtils.GC_ACCOUNT_FAVORITES_UPDATE, userId))
                    .post(RequestBody.create(JSON, body.toString()))
                    .build();
            // A new client per sync; execute blocks this worker thread until the response arrives.
            final Response response = new OkHttpClient().newCall(request).execute();
            // The body is never read, so it is closed at once to free the connection, before the
            // status check can throw.
            response.body().close();
            // Any non-2xx code counts as a failure and goes to the common catch.
            if (!response.isSuccessful()) {
                throw new IOException("Http error " + response.code() + " " + response.message());
            }
            status = STATUS_FINISHED;
        } catch (Exception e) {
            // Catches JSON and runtime errors as well as IO, so the receiver is always told.
            Log.e(LOG_TAG, "Favorites not synced", e);
        }
        if (receiver != null) {
            receiver.send(status, null);
        }
    }
}
