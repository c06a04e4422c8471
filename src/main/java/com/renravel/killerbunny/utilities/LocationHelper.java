package com.renravel.killerbunny.utilities;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

/**
 * Finds the device location. {@link #getLocation(Context)} answers at once from a recent fix;
 * otherwise {@link #init(Context, LocationResult)} asks the GPS and network providers for a new
 * fix and reports the first one, or a timeout, to a {@link LocationResult} on the main thread.
 */
public class LocationHelper {

    private static final String TAG = LocationHelper.class.getSimpleName();

    /** A fix older than this (in milliseconds) is not answered at once. */
    private static final long MAX_FIX_AGE = 10 * 60 * 1000L;

    /** How long (in milliseconds) to wait for a new fix before giving up. */
    private static final long ACQUISITION_TIMEOUT = 20 * 1000L;

    /** The last fix this helper received. */
    private static Location sLastLocation;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private LocationManager mLocationManager;
    private LocationResult mLocationResult;

    /**
     * Receives the outcome of a location acquisition.
     */
    public static abstract class LocationResult {
        /** A new fix arrived. */
        public abstract void gotLocation(Location location);

        /** No provider is available or no fix arrived in time. */
        public abstract void onTimeout();
    }

    private final LocationListener mLocationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            LocationResult result = mLocationResult;
            clearAcquisitionTask();
            sLastLocation = location;
            if (result != null) {
                result.gotLocation(location);
            }
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {}

        @Override
        public void onProviderEnabled(String provider) {}

        @Override
        public void onProviderDisabled(String provider) {}
    };

    private final Runnable mTimeoutTask = new Runnable() {
        @Override
        public void run() {
            LocationResult result = mLocationResult;
            clearAcquisitionTask();
            Log.d(TAG, "Location acquisition timed out");
            if (result != null) {
                result.onTimeout();
            }
        }
    };

    /**
     * Returns the newest fix that is no older than ten minutes, from this helper or from the
     * device's GPS and network providers, or null when there is none.
     */
    public static Location getLocation(Context context) {
        Location best = sLastLocation;
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (lm != null) {
            best = newer(best, lastKnown(lm, LocationManager.GPS_PROVIDER));
            best = newer(best, lastKnown(lm, LocationManager.NETWORK_PROVIDER));
        }
        if (best == null || System.currentTimeMillis() - best.getTime() > MAX_FIX_AGE) {
            return null;
        }
        return best;
    }

    /**
     * Starts listening for a new fix on every enabled provider. The result gets the first fix, or
     * {@link LocationResult#onTimeout()} after twenty seconds, or at once when no provider can be
     * used (disabled, or the location permission is missing).
     */
    public void init(Context context, LocationResult result) {
        clearAcquisitionTask();
        mLocationResult = result;
        mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

        boolean listening = false;
        if (mLocationManager != null) {
            listening |= requestUpdates(LocationManager.GPS_PROVIDER);
            listening |= requestUpdates(LocationManager.NETWORK_PROVIDER);
        }

        if (listening) {
            mHandler.postDelayed(mTimeoutTask, ACQUISITION_TIMEOUT);
        } else {
            Log.d(TAG, "No location provider available");
            mHandler.post(mTimeoutTask);
        }
    }

    /**
     * Stops the pending acquisition: no result will be reported for it.
     */
    public void clearAcquisitionTask() {
        mHandler.removeCallbacks(mTimeoutTask);
        if (mLocationManager != null) {
            try {
                mLocationManager.removeUpdates(mLocationListener);
            } catch (SecurityException e) {
                Log.w(TAG, "Unable to remove location updates", e);
            }
        }
        mLocationResult = null;
    }

    private boolean requestUpdates(String provider) {
        try {
            if (!mLocationManager.isProviderEnabled(provider)) {
                return false;
            }
            mLocationManager.requestLocationUpdates(provider, 0, 0, mLocationListener, Looper.getMainLooper());
            return true;
        } catch (SecurityException e) {
            Log.w(TAG, "No permission for location provider " + provider, e);
        } catch (IllegalArgumentException e) {
            Log.w(TAG, "Unknown location provider " + provider, e);
        }
        return false;
    }

    private static Location lastKnown(LocationManager lm, String provider) {
        try {
            return lm.getLastKnownLocation(provider);
        } catch (SecurityException e) {
            return null;
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private static Location newer(Location a, Location b) {
        if (a == null) {
            return b;
        }
        if (b == null) {
            return a;
        }
        return b.getTime() > a.getTime() ? b : a;
    }
}
