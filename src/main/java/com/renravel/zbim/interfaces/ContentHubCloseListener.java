/*
 * Callback interface with one method, which receives an Activity.
 */
package com.renravel.zbim.interfaces;

import android.app.Activity;

public interface ContentHubCloseListener {
	void ContentHubClose(final Activity activity);
}
