// Stand-in for Google Play services (not served by Maven Central): Api, names a Play services API
// that a GoogleApiClient is built with.
package com.google.android.gms.common.api;

public class Api {

    private final String name;

    public Api(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
