package com.renravel.corelib;

import android.content.Context;
import android.util.Log;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.lang.ref.WeakReference;
import java.util.Date;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Google Analytics tracking class.  Page views are queued on a timer so that they are sent at most once per send interval.
 *
 */
public class Metrics {
	private GoogleAnalyticsTracker tracker;
	/**
	 * Minimum spacing in milliseconds between queued page views.
	 */
	private long sendInterval = 2000;
	private long sendTime;
	private Timer sendTimer;

	private static Metrics instance;
	private static Context context;
	private static final String TAG = "Metrics";

	/**
	 * Provide the application context needed to query for the config data
	 *
	 * @param myContext
	 */
	public static void setContext(Context myContext) {
		context = myContext;
	}

	private Metrics() {
		// start needs ConfigManager ready. Either "AndroidMetrics" or the "Metrics" section must
		// exist and contain MetricsHTML, or start throws NullPointerException.
		start();
		sendTimer = new Timer();
		sendTime = new Date().getTime();
	}

	public synchronized static Metrics getInstance() {
		if (instance == null) {
			if (context == null) {
				throw new RuntimeException(
						"context not set on com.renravel.corelib.Metrics. Use Metrics.setContext(Context myContext)");
			}

			instance = new Metrics();
		}
		return instance;
	}

	private void start() {
		HashMap<?, ?> config = ConfigManager.getInstance().hashmapForKey(
				"AndroidMetrics");

		if (config == null) {
			// fall back to the generic metrics key
			config = ConfigManager.getInstance().hashmapForKey(
					ConfigManager.METRICS);

		}

		String uaAccount = config.get(ConfigManager.METRICS_HTML).toString();

		tracker = GoogleAnalyticsTracker.getInstance();
		tracker.start(uaAccount, context);
	}

	public void restart() {
		if(tracker!=null){
			tracker.stop();
		}
		
			
		start();
	}

	public void recordView(String view) {
		// let's make sure google analytics doesn't overrun the device with call
		// tracking requests
		Log.d(TAG, "Recording metric: " + view);
		// Views are spaced sendInterval apart. Example: views at t=0, 500 and 600 run at 0, 2000
		// and 4000, leaving sendTime at 6000.
		long curTime = new Date().getTime();
		if (sendTime > curTime) {
			curTime = sendTime;
		}
		TimerTask trackTask = new TrackTask(this, view);
		sendTimer.schedule(trackTask, new Date(curTime));
		sendTime = curTime + sendInterval;
	}

	/**
	 * The next getInstance builds a fresh instance and tracker.
	 */
	public static void destroy() {
		if (instance != null && instance.tracker != null) {
			instance.tracker.stop();
		}
		if (instance != null) {
			instance.sendTimer.cancel();
		}
		instance = null;
	}

	protected static class TrackTask extends TimerTask {
		private String tag;
		/**
		 * Queued tasks hold the instance weakly. Once it is collected, ref.get() fails and the
		 * swallowed exception silently drops the view.
		 */
		private WeakReference<Metrics> ref;

		/**
		 * Creates a new task to call <code>tracker.trackPageView</code> at the requested time.
		 *
		 * @param met	The object containing the tracker we'll be using; only weakly referenced
		 * @param metric	The string to pass to <code>tracker.trackPageView</code>
		 */
		public TrackTask(Metrics met, String metric) {
			super();
			ref = new WeakReference<Metrics>(met);
			tag = metric;
		}

		@Override
		public void run() {
			try {
				ref.get().tracker.trackPageView(tag);
				ref.get().tracker.dispatch();
			} catch (Exception e) {
			}
		}
	};
}
