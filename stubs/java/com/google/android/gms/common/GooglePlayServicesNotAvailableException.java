// Stand-in for Google Play services (not served by Maven Central):
// GooglePlayServicesNotAvailableException, thrown when Play services are absent.
package com.google.android.gms.common;

public class GooglePlayServicesNotAvailableException extends Exception {

    public final int errorCode;

    public GooglePlayServicesNotAvailableException(int errorCode) {
        super("Google Play services are not available (error " + errorCode + ")");
        this.errorCode = errorCode;
    }
}
