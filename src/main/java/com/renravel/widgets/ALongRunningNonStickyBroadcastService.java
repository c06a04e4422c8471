package com.renravel.widgets;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.util.Log;

/**
 * Service started by ALongRunningReceiver. It unwraps the broadcast that the receiver put under
 * "original_intent" and hands it to handleBroadcastIntent on the worker thread, while the
 * WakeLockManager lock is held. The service is not sticky: it is not restarted if it is killed.
 */
public abstract class ALongRunningNonStickyBroadcastService extends IntentService {

	private static final String TAG = "ALongRunningNonStickyBroadcastService";
	
	/** Key under which ALongRunningReceiver stores the received broadcast. */
	public static final String ORIGINAL_INTENT_EXTRA = "original_intent";
	
	protected abstract void handleBroadcastIntent(Intent broadcastIntent);
	
	public ALongRunningNonStickyBroadcastService(String name) {
		super(name);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		Log.w(TAG, "onCreate called");
		// The receiver normally created the manager already; this makes sure it exists.
		WakeLockManager.getInstance(getApplicationContext()).registerClient();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);
		// One user per queued broadcast; onHandleIntent unregisters it when done.
		WakeLockManager.getInstance().register();
		return Service.START_NOT_STICKY;
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		try {
			Intent broadcastIntent = (Intent) intent.getParcelableExtra(ORIGINAL_INTENT_EXTRA);
			if (broadcastIntent != null) {
				handleBroadcastIntent(broadcastIntent);
			} else {
				Log.w(TAG, "no original intent to handle");
			}
		} finally {
			WakeLockManager.getInstance().unregister();
		}
	}
	
	@Override
	public void onDestroy() {
		Log.w(TAG, "onDestroy called");
		super.onDestroy();
		WakeLockManager.getInstance().unregisterClient();
	}
}
