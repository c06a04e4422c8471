// Stand-in for the Facebook SDK (not served by Maven Central): CallbackManager, which ties login
// widgets to the callbacks registered through it. There is no Facebook login here.
package com.facebook;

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
}
