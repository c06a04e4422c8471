// Stand-in for the Facebook SDK (not served by Maven Central): LoginResult, the result of a
// successful Facebook login. No login ever succeeds here, so none is ever made.
package com.facebook.login;

public class LoginResult {

    private LoginResult() {
    }
}
