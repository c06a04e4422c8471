/*
 * Applies orientation properties to an Activity and reports the device's natural orientation.
 * processOrientationProperties first applies the forced orientation using the allow flag of the
 * properties the ZBi singleton currently holds, then applies it again using the new properties'
 * flag. When rotation is not allowed, it locks the activity to the orientation in effect.
 * getDeviceDefaultOrientation compares display rotation with the current configuration.
 */
package com.renravel.zbi.utilities;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.view.Surface;
import android.view.WindowManager;

import com.renravel.zbi.ZBi;

public class OrientationUtility {

	public static void processOrientationProperties(Activity instance,
			OrientationProperties properties) {
		final OrientationProperties mOldOrientationProperties = ZBi
				.getInstance().getOrientationProperties();
		int rotation = -1;
		// This first pass can be overridden below: when the new properties allow rotation their
		// forced orientation replaces it, and NONE leaves the request unchanged here.
		switch (properties.getForceOrientation()) {
		case PORTRAIT:
			if (mOldOrientationProperties.isAllowOrientationChange()) {
				instance.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
			} else {
				instance.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			}
			break;
		case LANDSCAPE:
			if (mOldOrientationProperties.isAllowOrientationChange()) {
				instance.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
			} else {
				instance.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

			}
			break;
		}

		if (properties.isAllowOrientationChange()) {
			switch (properties.getForceOrientation()) {
			case PORTRAIT:
				instance.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
				break;
			case LANDSCAPE:
				instance.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
				break;
			case NONE:
				instance.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
				break;
			}
		} else {
			// Lock the requested orientation to the one currently in effect
			rotation = instance.getWindowManager().getDefaultDisplay()
					.getRotation();
			// The request read here comes from the first pass or earlier, so a forced LANDSCAPE
			// with the old flag allowing rotation arrives as SENSOR_LANDSCAPE and is pinned by the
			// current rotation.
			switch (instance.getRequestedOrientation()) {
			case ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE:
				instance.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				break;
			case ActivityInfo.SCREEN_ORIENTATION_PORTRAIT:
				instance.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				break;
			case ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE:
				// At ROTATION_270 reverse landscape is pinned; any other rotation pins normal
				// landscape.
				if (rotation == Surface.ROTATION_270) {
					instance.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
				} else {
					instance.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				}
				break;
			case ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT:
				if (rotation == Surface.ROTATION_180) {
					instance.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
				} else {
					instance.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				}
				break;
			case ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED:
			case ActivityInfo.SCREEN_ORIENTATION_SENSOR:
				// A request with no fixed orientation is locked to whatever the screen currently
				// shows.
				instance.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
				break;
			// Any other request ends as NOSENSOR.
			default:
				instance.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
			}
		}
	}

	public static int getDeviceDefaultOrientation(Activity activity) {

		WindowManager windowManager = (WindowManager) activity
				.getSystemService(Context.WINDOW_SERVICE);

		Configuration config = activity.getResources().getConfiguration();
		int rotation = windowManager.getDefaultDisplay().getRotation();
		// Landscape at rotation 0 or 180, or portrait at 90 or 270, means the natural orientation
		// is landscape; every other combination gives portrait.
		if (((rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) && config.orientation == Configuration.ORIENTATION_LANDSCAPE)
				|| ((rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) && config.orientation == Configuration.ORIENTATION_PORTRAIT)) {
			return Configuration.ORIENTATION_LANDSCAPE;
		} else {
			return Configuration.ORIENTATION_PORTRAIT;
		}
	}
}
