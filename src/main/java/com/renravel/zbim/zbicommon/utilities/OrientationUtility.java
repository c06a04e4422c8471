/*
 * Applies orientation settings to an activity and works out the device's natural orientation.
 * processOrientationProperties first combines the new force setting with the allow flag of the
 * properties already stored in ZBi to request a portrait or landscape mode. It then uses the new
 * properties either to hand rotation to the sensor or to lock the screen based on the mode just
 * requested. getDeviceDefaultOrientation compares the display rotation with the current
 * configuration to tell whether the device is landscape or portrait at rotation zero.
 */
package com.renravel.zbim.zbicommon.utilities;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.view.Surface;
import android.view.WindowManager;

import com.renravel.zbim.zbicommon.ZBi;

public class OrientationUtility {
    public static void processOrientationProperties(Activity activity, OrientationProperties orientationProperties) {

        // The stored properties come from the ZBi singleton and must be non-null; only their allow
        // flag is read, choosing a sensor-driven or a fixed mode for the first request.
        OrientationProperties previousOrientationProperties = ZBi.getInstance().getOrientationProperties();

        // The new force orientation must be non-null, since switching on a null enum throws
        // NullPointerException.
        switch (orientationProperties.getForceOrientation()) {
            case PORTRAIT:
                if (previousOrientationProperties.isAllowOrientationChange()) {
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                } else {
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                }
                break;
            case LANDSCAPE:
                if (previousOrientationProperties.isAllowOrientationChange()) {
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                } else {
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                }
                break;
            default:
                break;

        }


        // This second step runs after the first and may overwrite its request. When changes are
        // allowed, only the new force setting counts, and NONE lets the sensor pick any
        // orientation.
        if(orientationProperties.isAllowOrientationChange()) {
            switch (orientationProperties.getForceOrientation()) {
                case PORTRAIT:
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                    break;
                case LANDSCAPE:
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                    break;
                case NONE:
                default:
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                    break;

            }
        } else {
            // Lock to the orientation currently shown
            int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
            // Reads back the request made above. Forced PORTRAIT with the stored allow flag set
            // arrives here as sensor portrait. It is then narrowed to the side in use: rotation
            // 180 gives reverse portrait, and any other rotation gives plain portrait.
            switch(activity.getRequestedOrientation()) {
                case ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT:
                    if (rotation == Surface.ROTATION_180) {
                        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                    } else {
                        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    }
                    break;
                case ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE:
                    if (rotation == Surface.ROTATION_270) {
                        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                    } else {
                        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    }
                    break;
                case ActivityInfo.SCREEN_ORIENTATION_PORTRAIT:
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    break;
                case ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE:
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    break;
                // Unspecified or free sensor modes freeze whatever orientation is showing; any
                // other requested mode falls to ignoring the sensor.
                case ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED:
                case ActivityInfo.SCREEN_ORIENTATION_SENSOR:
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
                    break;
                default:
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
                    break;
            }
        }
    }

    public static int getDeviceDefaultOrientation(Activity activity) {

        WindowManager windowManager =  (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);

        Configuration cfg = activity.getResources().getConfiguration();

        int rotation = windowManager.getDefaultDisplay().getRotation();

        // For example, a device at rotation 0 reporting landscape is naturally landscape, while
        // one at rotation 90 reporting landscape is naturally portrait. Every other combination,
        // including an undefined configuration orientation, yields portrait.
        if ( ((rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) &&
                cfg.orientation == Configuration.ORIENTATION_LANDSCAPE)
                || ((rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) &&
                cfg.orientation == Configuration.ORIENTATION_PORTRAIT)) {
            return Configuration.ORIENTATION_LANDSCAPE;
        } else {
            return Configuration.ORIENTATION_PORTRAIT;
        }
    }


}
