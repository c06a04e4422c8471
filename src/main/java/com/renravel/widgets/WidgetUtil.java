package com.renravel.widgets;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import java.util.Set;

/**
 * Helpers for passing widget extras from one intent to another.
 */
public class WidgetUtil {
    public static final String EXTRA_WIDGET_LIST = "com.renravel.widgets.list_extra";
    public static final String EXTRA_WIDGET_DIGEST = "com.renravel.widgets.digest_extra";
	private static final String TAG = "WidgetUtil";

	/**
	 * Copies every inbound extra to outBound, then strips the list and digest extras from inBound.
	 * The copy must come first or outBound would lose them as well.
	 */
	public static void prepareNewIntent(Intent inBound, Intent outBound) {
		Log.w(TAG,"prepareNewIntent");
		Bundle bundleExtras =  inBound.getExtras();
		// Copy all extras into the new intent
		if (bundleExtras != null) {
			outBound.putExtras(bundleExtras);					
			Log.w(TAG,"Adding extras:");
			logPushExtras(outBound);
			// Remove widget-only extras from the original intent
			bundleExtras.remove(WidgetUtil.EXTRA_WIDGET_LIST);
			bundleExtras.remove(WidgetUtil.EXTRA_WIDGET_DIGEST);
			// getExtras returns a copy, so the removals only reach inBound through replaceExtras.
			inBound.replaceExtras(bundleExtras);
		} else {
			Log.w(TAG,"No extras to add.");
		}

		// Launch in a new task, clearing any activities above an existing instance
		outBound.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);		
	}

	public static boolean hasPushExtras(Intent intent) {
		Log.w(TAG,"hasPushExtras");

		boolean result = false;
		// Was there any data with the intent
		Bundle bundleExtras = intent.getExtras();
		if (bundleExtras != null) {
			// Yes, was there any push data?
			if (bundleExtras.containsKey(WidgetUtil.EXTRA_WIDGET_LIST) ||
				bundleExtras.containsKey(WidgetUtil.EXTRA_WIDGET_DIGEST)) {
				// Yes
				result = true;
			}
		}

		return result;
	}

	public static void logPushExtras(Intent intent) {
		// The intent must carry extras. Values that are not strings log as null.
		Set<String> keys = intent.getExtras().keySet();
		for (String key : keys) {
			Log.i(TAG,"Widget Extra: [" + key + " : " + intent.getStringExtra(key) + "]");
		}
	}
}
