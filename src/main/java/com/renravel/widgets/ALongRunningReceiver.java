/*
 * Handles a broadcast by first calling WakeLockManager.getInstance with the context. It then
 * starts a service whose class each subclass supplies through getLRSClass, passing the received
 * intent along as the extra "original_intent". A configuration-change broadcast is only logged and
 * then takes the same path.
 */
package com.renravel.widgets;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public abstract class ALongRunningReceiver extends BroadcastReceiver {
	
	private static final String TAG = "ALongRunningReceiver";
	
	@Override
	public void onReceive(Context context, Intent intent) {
		Log.w(TAG, "OnReceive called");
		if(Intent.ACTION_CONFIGURATION_CHANGED.equals(intent.getAction())) {
			Log.w(TAG, "config changed");
		}
		
		WakeLockManager.getInstance(context);
		startService(context, intent);
		Log.w(TAG, "OnReceive finished");
	}
	
	private void startService(Context context, Intent intent) {
		Log.w(TAG, "startService called");
		final Intent i = new Intent(context, getLRSClass());
		i.putExtra("original_intent", intent);
		context.startService(i);
		Log.w(TAG, "startService finished");
	}
	
	abstract public Class<?> getLRSClass();
}
