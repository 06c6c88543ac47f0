/*
 * Stand-in for the Facebook SDK's LoginResult (a sign-in service that cannot be had here): what a
 * login allowed by a test hands to the callback. The app only checks its type.
 */
package com.facebook.login;

import com.facebook.AccessToken;

public class LoginResult {

    private final AccessToken accessToken;

    public LoginResult(AccessToken accessToken) {
        this.accessToken = accessToken;
    }

    @Override
    public String toString() {
        return "LoginResult for " + accessToken.getUserId();
    }
}
