/*
 * Makes every broadcast it receives start ContentUpdateService through the base-class forwarding.
 */
package com.renravel.widgets;

import android.util.Log;

public class ContentUpdateBCR extends ALongRunningReceiver {

	private static final String TAG = "ContentUpdateBCR";
	
	@Override
	public Class<?> getLRSClass() {
		Log.w(TAG, "getLRSClass called");
		return ContentUpdateService.class;
	}
	
}
