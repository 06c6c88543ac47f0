/*
 * Stand-in for the Facebook SDK's GraphResponse (the Graph API cannot be reached here): the
 * answer of a stand-in GraphRequest, an error with no data and no further pages.
 */
package com.facebook;

import org.json.JSONObject;

public class GraphResponse {

    public enum PagingDirection {
        NEXT,
        PREVIOUS
    }

    private final FacebookRequestError error;

    GraphResponse(FacebookRequestError error) {
        this.error = error;
    }

    public FacebookRequestError getError() {
        return error;
    }

    public JSONObject getJSONObject() {
        return null;
    }

    public GraphRequest getRequestForPagedResults(PagingDirection direction) {
        return null;
    }
}
