/*
 * Stand-in for the Facebook SDK's HttpMethod (a sign-in service that cannot be had here).
 */
package com.facebook;

public enum HttpMethod {
    GET,
    POST,
    DELETE
}
