// Stand-in for the Facebook SDK (not served by Maven Central): HttpMethod of a Graph API request.
package com.facebook;

public enum HttpMethod {
    GET,
    POST,
    DELETE
}
