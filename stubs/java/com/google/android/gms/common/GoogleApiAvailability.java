// Stand-in for Google Play services (not served by Maven Central): GoogleApiAvailability. Play
// services are never present here, so every check answers SERVICE_MISSING, which the user cannot
// resolve (there is no store to install them from).
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

public class GoogleApiAvailability {

    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    private GoogleApiAvailability() {
    }

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    public int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SERVICE_MISSING;
    }

    public boolean isUserResolvableError(int errorCode) {
        return false;
    }

    /** A dialog telling the user why Play services can't be used. */
    public Dialog getErrorDialog(Activity activity, int errorCode, int requestCode) {
        String message = errorCode == ConnectionResult.SERVICE_MISSING
                ? "Google Play services are not available on this device."
                : "Google Play services cannot be used (error " + errorCode + ").";
        return new AlertDialog.Builder(activity)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
