// Stand-in for the Facebook SDK (not served by Maven Central): AccessToken, the token of the user
// signed in to Facebook. Nobody can sign in here (see login.LoginManager), so there is never a
// current token.
package com.facebook;

import java.util.Collections;
import java.util.Set;

public final class AccessToken {

    private AccessToken() {
    }

    public static AccessToken getCurrentAccessToken() {
        return null;
    }

    public Set<String> getPermissions() {
        return Collections.emptySet();
    }
}
