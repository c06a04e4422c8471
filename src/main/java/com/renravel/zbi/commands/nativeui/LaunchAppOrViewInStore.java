/*
 * Launches an installed app named by the client or, when it isn't installed, opens its store page.
 * Both the Google and Amazon parameter maps are required on every device, and useAmazonMarket
 * decides which map's packageName and storeKey apply. An installed package is started through its
 * launch intent and reported as success. Otherwise, with a network available, the storeKey string
 * is opened as a VIEW URI.
 */
package com.renravel.zbi.commands.nativeui;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import com.renravel.zbi.ZBi;
import com.renravel.zbi.commands.Param;
import com.renravel.zbi.commands.errors.GenericError;
import com.renravel.zbi.utilities.NetworkUtility;
import com.renravel.zbi.webplayer.command.MissingArgumentException;
import com.renravel.zbi.webplayer.command.interfaces.Executable;

import java.util.Map;

/**
 * The "View or Install in Store" interface used to launch an installed app or
 * send the user to the app store to install it on a device
 */
public class LaunchAppOrViewInStore implements Executable {

    private final static String TAG = LaunchAppOrViewInStore.class.getSimpleName();

    @Override
    public void execute(Map<String, Object> arguments, Context context) throws MissingArgumentException {

        ZBi instance = ZBi.getInstance();

        // outer callback
        String requestId = (String) arguments.get(Param.REQUEST_ID);
        Log.d(TAG, "Recieved callback 'requestId': " + requestId);
        if (requestId == null) {
            throw new MissingArgumentException("You must specify param: " + Param.REQUEST_ID);
        }

        // Google specific parameters
        @SuppressWarnings("unchecked")
        Map<String, Object> google = (Map<String, Object>) arguments.get(Param.GOOGLE);
        // Both maps must be present even though only one is used, so a client sending only the
        // Google map fails with IncorrectParams.
        if (google == null) {
            Log.w(TAG, "Recieved param 'Google': null");
            instance.sendClientErrorCallback(requestId, GenericError.IncorrectParams);
            return;
        }

        // Amazon specific parameters
        @SuppressWarnings("unchecked")
        Map<String, Object> amazon = (Map<String, Object>) arguments.get(Param.AMAZON);
        if (amazon == null) {
            Log.w(TAG, "Recieved param 'Amazon': null");
            instance.sendClientErrorCallback(requestId, GenericError.IncorrectParams);
            return;
        }

        PackageManager pm;
        Intent intent;
        // select parameters based on store
        String packageName;
        String keyString;

        // The Google packageName is checked on every device, so Kindle Fire clients must still
        // send it.
        packageName = (String) google.get(Param.PACKAGE_NAME);
        if (packageName == null || packageName.length() < 1) {
            Log.w(TAG, "Recieved param 'packageName': null");
            instance.sendClientErrorCallback(requestId, GenericError.IncorrectParams);
            return;
        }

        // TODO: this should have better handling for separated google/amazon
        // packages
        if (useAmazonMarket()) {
            // On Kindle Fire devices, the Amazon packageName replaces the Google one and is
            // validated the same way.
            packageName = (String) amazon.get(Param.PACKAGE_NAME);
            if (packageName == null || packageName.length() < 1) {
                Log.w(TAG, "Recieved param 'packageName': null");
                instance.sendClientErrorCallback(requestId, GenericError.IncorrectParams);
                return;
            }
        } else {
            packageName = (String) google.get(Param.PACKAGE_NAME);
        }

        pm = context.getPackageManager();
        // A null launch intent means the package is not installed or has no launchable activity,
        // which sends the flow to the store branch.
        intent = pm.getLaunchIntentForPackage(packageName);
        if (intent != null) { // launch existing app
            context.startActivity(intent);
            instance.sendClientCallback(requestId, null, null);
        } else { // browse to marketplace
            // The network is checked only here, so an installed app launches even while offline.
            if (!NetworkUtility.isNetworkConnectionAvailable()) {
                Log.w(TAG, "Network not available");
                instance.sendClientErrorCallback(requestId, GenericError.NetworkNotAvailable);
                return;
            }
            keyString = (String) google.get(Param.STORE_KEY);
            if (useAmazonMarket()) {
                keyString = (String) amazon.get(Param.STORE_KEY);
                packageName = (String) amazon.get(Param.PACKAGE_NAME);
            }
            // Only null is rejected; an empty storeKey still reaches Uri.parse and startActivity.
            if (keyString == null) {
                Log.w(TAG, "Recieved param 'storeKey': null");
                instance.sendClientErrorCallback(requestId, GenericError.IncorrectParams);
                return;
            }
            intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(keyString));
            try {
                context.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                Log.w(TAG, "No activity found to handle store link", e);
                instance.sendClientErrorCallback(requestId, GenericError.FeatureNotSupported);
                return;
            }

            // make successful callback to client
            instance.sendClientCallback(requestId, null, null);
        }
    }

    /**
     * True only when the manufacturer is exactly "Amazon" and the model is "Kindle Fire" or starts
     * with "KF"; other Amazon models use the Google parameters. CreateCalendarEvent checks the
     * manufacturer alone.
     */
    private boolean useAmazonMarket() {
        return (Build.MANUFACTURER.equals("Amazon")
                && (Build.MODEL.equals("Kindle Fire") || Build.MODEL.startsWith("KF")));
    }

}
