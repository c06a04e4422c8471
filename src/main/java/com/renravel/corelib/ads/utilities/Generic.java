package com.renravel.corelib.ads.utilities;

import android.app.Activity;
import android.content.Context;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;

import java.util.Random;

public class Generic {

	private static final Random RANDOM = new Random();

	/**
	 * Logs the default display metrics and the screen dimensions.
	 * 
	 * @param activity
	 *            The handle to the Activity.
	 * @param TAG
	 *            Tag which should be used for logging.
	 */
	public static void logScreenDimensions(Activity activity, String TAG) {
		DisplayMetrics dm = getDisplayMetrics(activity);
		String screenSize = "The Android screen dimension: " + dm.widthPixels
				+ " x " + dm.heightPixels + " D: " + dm.density;

		Log.i(TAG, screenSize);

		Display display = activity.getWindowManager().getDefaultDisplay();
		int width = display.getWidth();
		int height = display.getHeight();
		Log.i(TAG, "Default screen dimension: " + String.valueOf(width) + " x "
				+ String.valueOf(height) + " pixels");
	}

	/**
	 * Gets the display metrics of the default display.
	 * 
	 * @param activity
	 *            The handle to the Activity.
	 * @return DisplayMetrics The display metrics.
	 */
	public static DisplayMetrics getDisplayMetrics(Activity activity) {
		DisplayMetrics metric = new DisplayMetrics();

		activity.getWindowManager().getDefaultDisplay().getMetrics(metric);

		return metric;
	}

	/**
	 * Gets the current cellular provider.
	 * 
	 * @param activity
	 *            Handle to the activity. Used to get the TelephonyManager.
	 * @return carrier The cellular provider or network provider.
	 */
	public static String getCarrier(Activity activity) {
		TelephonyManager manager = (TelephonyManager) activity
				.getApplicationContext().getSystemService(
						Context.TELEPHONY_SERVICE);
		return manager.getNetworkOperatorName();
	}

	/**
	 * Returns a random number between 10000000 and 99999999.
	 */
	public static int getRandomInt() {
		// nextInt(90000000) gives 0..89999999. Adding 10000000 gives 10000000..99999999, always
		// eight digits.
		return RANDOM.nextInt(90000000) + 10000000;
	}

	/**
	 * Takes a width, rounds it up to one of the standard ad widths.
	 */
	public static int roundLandscapeWidth(int width) {
		// Widths of 854 or less, or above 2560, are returned unchanged. For example, 900 becomes
		// 1024 and 1100 becomes 1280.
		int roundedWidth = width;

		if (width > 854 && width <= 1024)
			roundedWidth = 1024;
		if (width > 1024 && width <= 1280)
			roundedWidth = 1280;
		else if (width > 1280 && width <= 1536)
			roundedWidth = 1536;
		else if (width > 1536 && width <= 1920)
			roundedWidth = 1920;
		else if (width > 1920 && width <= 2048)
			roundedWidth = 2048;
		else if (width > 2048 && width <= 2560)
			roundedWidth = 2560;

		return roundedWidth;
	}

	/**
	 * Takes a height, rounds it up to one of the standard ad heights.
	 */
	public static int roundLandscapeHeight(int height) {
		// A height of 768 is kept exactly, and other heights in 481..800 become 800, so 720
		// becomes 800. Heights of 480 or less, or above 1600, are returned unchanged.
		int roundedHeight = height;

		   if(height > 480 && height <= 800){
			   if(height == 768)
				   roundedHeight = 768;
			   else
				   roundedHeight = 800;
		   }		   
		   else if (height > 800 && height <= 1152)
			   roundedHeight = 1152;
		   else if (height > 1152 && height <= 1200)
			   roundedHeight = 1200;
		   else if (height > 1200 && height <= 1536)
			   roundedHeight = 1536;
		   else if (height > 1536 && height <= 1600)
			   roundedHeight = 1600;

		   return roundedHeight;
	}
}
