// Stand-in for the Facebook SDK (not served by Maven Central): GraphResponse, the answer to a
// Graph API request: the raw JSON text, or an error.
package com.facebook;

public final class GraphResponse {

    private final String rawResponse;
    private final FacebookRequestError error;

    GraphResponse(String rawResponse, FacebookRequestError error) {
        this.rawResponse = rawResponse;
        this.error = error;
    }

    public String getRawResponse() {
        return rawResponse;
    }

    public FacebookRequestError getError() {
        return error;
    }
}
