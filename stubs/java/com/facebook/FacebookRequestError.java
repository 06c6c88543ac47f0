/*
 * Stand-in for the Facebook SDK's FacebookRequestError (a sign-in service that cannot be had
 * here): the error every stand-in Graph request answers with.
 */
package com.facebook;

public final class FacebookRequestError {

    private final String errorMessage;

    public FacebookRequestError(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    @Override
    public String toString() {
        return errorMessage;
    }
}
