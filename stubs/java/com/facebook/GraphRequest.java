/*
 * Stand-in for the Facebook SDK's GraphRequest (the Graph API cannot be reached here): every
 * request answers with an error and no data. Only the members the app calls.
 */
package com.facebook;

import android.os.Bundle;

public class GraphRequest {

    public interface Callback {
        void onCompleted(GraphResponse response);
    }

    private final String graphPath;

    public GraphRequest(AccessToken accessToken, String graphPath, Bundle parameters,
                        HttpMethod httpMethod, Callback callback, String version) {
        // Keeps only the path; the SDK's request sends all of these.
        this.graphPath = graphPath;
    }

    public GraphResponse executeAndWait() {
        return new GraphResponse(new FacebookRequestError("The Graph API is not available: " + graphPath));
    }
}
