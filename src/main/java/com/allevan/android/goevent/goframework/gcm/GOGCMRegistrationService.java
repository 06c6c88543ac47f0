/*
 * Sends a registration id to the push server and records the outcome as the GCM state.
 * IntentService handles one intent at a time on a worker thread. The blocking HTTP call therefore
 * runs off the main thread, and successive requests cannot overlap.
 */
package com.allevan.android.goevent.goframework.gcm;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.allevan.android.goevent.goframework.util.GOWebServiceUtils;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;

/**
 * Tells the push server the device's registration id (extra EXTRA_REGISTRATION_ID): the register
 * action adds it, the unregister action removes it. Then the registration state is registered
 * when the server took the id, else unregistered.
 */
public class GOGCMRegistrationService extends IntentService {

    private static final String LOG_TAG = GOGCMRegistrationService.class.getSimpleName();

    public GOGCMRegistrationService() {
        super(LOG_TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        boolean register = GCMPackageHelper.getActionRegisterIntentName(this).equals(intent.getAction());
        // Intents with any other action are ignored and leave the state as it was.
        if (!register && !GCMPackageHelper.getActionUnregisterIntentName(this).equals(intent.getAction())) {
            return;
        }
        boolean sent = false;
        try {
            Request request = new Request.Builder()
                    .url(register ? GOWebServiceUtils.PUSH_API_REGISTER_PATH : GOWebServiceUtils.PUSH_API_UNREGISTER_PATH)
                    .post(new FormEncodingBuilder().add("registration_id", intent.getStringExtra(GCMExtendedRegistrar.EXTRA_REGISTRATION_ID)).build())
                    .build();
            Response response = new OkHttpClient().newCall(request).execute();
            // Closing the body releases the connection; only the status code is used.
            response.body().close();
            // isSuccessful is true only for 2xx codes; any other code counts as not sent.
            sent = response.isSuccessful();
        } catch (IOException e) {
            Log.e(LOG_TAG, "Push server not reached", e);
        }
        // Unregister always ends unregistered, whether or not the server answered. Register ends
        // registered only after a successful response, so a network failure shows as unregistered.
        GCMExtendedRegistrar.setState(this, register && sent ? GCMExtendedRegistrar.STATE_REGISTERED : GCMExtendedRegistrar.STATE_UNREGISTERED);
    }
}
