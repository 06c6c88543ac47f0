/*
 * Stand-in for the Facebook SDK's FacebookCallback (a sign-in service that cannot be had here):
 * how the stand-in LoginManager reports a login.
 */
package com.facebook;

public interface FacebookCallback<RESULT> {

    void onSuccess(RESULT result);

    void onCancel();

    void onError(FacebookException error);
}
