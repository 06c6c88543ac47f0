/*
 * Stand-in for the Facebook SDK's LoginManager (a sign-in service that cannot be had here). It
 * shows no login screen: each login is answered on the next turn of the main loop through the
 * registered callback, and it is refused (onError) unless a test's own call to allowNextLogIn
 * let the next one through. An allowed login makes a token for that user with the permissions
 * asked for (added to those already granted to the same user). Only the members the app calls.
 */
package com.facebook.login;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public class LoginManager {

    private static LoginManager instance;

    private FacebookCallback<LoginResult> callback;
    private String allowedUserId;

    public static synchronized LoginManager getInstance() {
        if (instance == null) {
            instance = new LoginManager();
        }
        return instance;
    }

    /**
     * For tests only: the next login succeeds as the user with this id.
     */
    public void allowNextLogIn(String userId) {
        allowedUserId = userId;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        // The callback manager is ignored, whereas the SDK ties the callback to it; here logIn
        // calls the callback itself.
        this.callback = callback;
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        logIn(permissions);
    }

    public void logInWithPublishPermissions(Activity activity, Collection<String> permissions) {
        logIn(permissions);
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
    }

    private void logIn(Collection<String> permissions) {
        final FacebookCallback<LoginResult> loginCallback = callback;
        final String userId = allowedUserId;
        allowedUserId = null;

        final Set<String> granted = new HashSet<>(permissions);
        AccessToken current = AccessToken.getCurrentAccessToken();
        if (current != null && current.getUserId().equals(userId)) {
            granted.addAll(current.getPermissions());
        }

        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (loginCallback == null) {
                    return;
                }
                if (userId == null) {
                    loginCallback.onError(new FacebookException("Facebook login is not available"));
                } else {
                    AccessToken token = new AccessToken(UUID.randomUUID().toString(), userId, granted);
                    AccessToken.setCurrentAccessToken(token);
                    loginCallback.onSuccess(new LoginResult(token));
                }
            }
        });
    }
}
