// Stand-in for the Facebook SDK (not served by Maven Central): FacebookException, an error from a
// Facebook operation.
package com.facebook;

public class FacebookException extends RuntimeException {

    public FacebookException(String message) {
        super(message);
    }
}
