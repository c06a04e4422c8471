// Stand-in for the Facebook SDK (not served by Maven Central): CallbackManager, which ties login
// widgets to the callbacks registered through it and hands them the results of the login screens.
// There is no Facebook login screen here (see login.LoginManager), so no result is ever its own.
package com.facebook;

import android.content.Intent;

public class CallbackManager {

    public static class Factory {
        private Factory() {
        }

        public static CallbackManager create() {
            return new CallbackManager();
        }
    }

    private CallbackManager() {
    }

    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }
}
