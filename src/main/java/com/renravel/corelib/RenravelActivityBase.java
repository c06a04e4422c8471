package com.renravel.corelib;

import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Toast;

import com.renravel.ZBiMASTAdView.ZBiMASTAdDelegate;
import com.renravel.ZBiMASTAdView.ZBiMASTAdView;
import com.renravel.caching.MediaCache;
import com.renravel.corelib.ads.AdManager;
import com.renravel.corelib.ads.views.BaseMoceanAdView;
import com.renravel.database.ContentDatabaseManager;
import com.renravel.database.ContentItemDAO;
import com.renravel.database.DatabaseFTUIException;
import com.renravel.database.DatabaseMidUpdateException;
import com.renravel.database.DatabaseUpdateException;
import com.renravel.database.DatabaseUpdateListener;
import com.renravel.woven.ContentItem;
import com.renravel.zbi.activities.AdActivity;

import java.io.FileNotFoundException;
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.util.HashMap;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * This is the base class that all Activities that use the core library should inherit.
 */
public abstract class RenravelActivityBase extends FragmentActivity implements DatabaseUpdateListener, ZBiMASTAdDelegate.AdActivityEventHandler {

	private static final String STAG = "RenravelActivityBase";

	/**
	 * Includes the runtime subclass name, so each subclass gets its own log tag and broadcast
	 * action.
	 */
	private final String TAG = "RenravelActivityBase:" + this.getClass().getSimpleName();

	/**
	 * Instances of the same subclass share this action, so all of them receive one broadcast.
	 * Other subclasses do not.
	 */
	public final String ACTION_LOCAL_BROADCAST = TAG + ":ACTION_LOCAL_BROADCAST";

	protected static final String PREFS_FORCE_DB_CHECK = "forceDbCheckFromBg";

	private IntentFilter filter;
	
	public static int PARSEDCONFIG_ID = 0;
	
	public static Class<?> LOADING_CLASS;
	
	protected String metricName;
	
	protected static final int RESUME_DELAY = 500;
	private static final int FORCE_EXIT_DELAY = 5000;
	
	protected static final String GENERIC_SECTION_NAME = "GenericSection_IF_YOU_SEE_THIS_ITS_A_BUG";
	protected static final String GENERIC_AD_SECTION_NAME = "Generic_ad_section_IF_YOU_SEE_THIS_ITS_ALSO_A_BUG";
	
	public static final String PARAM_CLOSE_FINISH = "PARAM_CLOSE_FINISH";
	public static final String PARAM_REVIEW_OK = "PARAM_REVIEW_OK";
	public static final String PARAM_FTUI_ERROR = "PARAM_FTUI_ERROR";
	public static final String PARAM_CREATE_NOTIFICATION = "PARAM_CREATE_NOTIFICATION";
	public static final String PARAM_UNRECOVERABLE_ERROR = "PARAM_UNRECOVERABLE_ERROR";
	
	private static final int DEFAULT_FB_AUTH_ACTIVITY_CODE = 32665;
	
	private LocalBroadcastReceiver receiver;
	
	// Global reference count - this is ref-counted even if multiple instances of a single Activity are running!
	protected static int sRunningActivityCount = 0;
	
	public static interface UpdateNeededChecker {
		public boolean checkForUpdateNeeded();
		public void onUpdateNeeded();
	}
	
	protected UpdateNeededChecker fromBackgroundChecker;
	
	protected UpdateNeededChecker onCreateChecker;
	
	/**
	 * Handles the automatic startup of the main app DB update as needed, then calls onSuccessfulCreate().
	 */
	@Override
	protected final void onCreate(Bundle savedInstanceState) {
		
		// Guarded by created, so a repeated call does nothing, super.onCreate included. The method
		// is final; subclasses put their setup in onSuccessfulCreate.
		if (! created) {
			
			super.onCreate(savedInstanceState);
			
			if (receiver == null) {

				receiver = new LocalBroadcastReceiver(this);
				filter = new IntentFilter(ACTION_LOCAL_BROADCAST);
				LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);
			}
			
			if (! created) {
				
				// Runs before onSuccessfulCreate, so anything inflated there sees the corrected
				// density.
				fixWonkyGalaxyTab7();
				created = true;
				
				if (shouldCheckOnCreate()) {
					
					if (onCreateChecker == null) {
						
						throw new RuntimeException("UpdateNeededChecker not set!");
					}
					
					// When an update is needed, onSuccessfulCreate is never called and
					// adSectionName stays generic. onDestroy then skips removeAds for this
					// activity.
					if (onCreateChecker.checkForUpdateNeeded()) {
						
						onCreateChecker.onUpdateNeeded();
					}
					else {
						
						onSuccessfulCreate(savedInstanceState);
						// Read after onSuccessfulCreate so the subclass can set up what it depends
						// on. It must be set before the name is pushed into the ad views.
						adSectionName = getAdSectionName();
						setSectionNameForAdsInLayout(getAdsViewGroup());
					}
				}
				else {
					
					onSuccessfulCreate(savedInstanceState);
					adSectionName = getAdSectionName();
					setSectionNameForAdsInLayout(getAdsViewGroup());
				}
			}
		}
	}
	
	/**
	 * Returns the name for all the ad sections in this activity. 
	 */
	protected abstract String getAdSectionName();
	
	/**
	 * Return the {@link ViewGroup} that contains the ad views.
	 */
	protected abstract ViewGroup getAdsViewGroup();

	/**
	 * Override if you don't want the activity to check for DB changes/FullUpdate etc. in onCreate()
	 */
	protected boolean shouldCheckOnCreate() {
		
		return true;
	} // end shouldCheckOnCreate()
	
	/**
	 * Will be called after RenravelActivityBase ensures all automatic DB stuff is in order -- i.e. it is OK to continue execution!
	 */
	protected abstract void onSuccessfulCreate(Bundle savedInstanceState);
	
	private boolean created = false;
	protected boolean inited = false;
	protected boolean wasStartedFromBackground = false;

	protected String sectionName = GENERIC_SECTION_NAME;
	protected String adSectionName = GENERIC_AD_SECTION_NAME;
	
	public RenravelActivityBase() {
		
		log(TAG, "RenravelActivityBase", 1);
		mHandler = new Handler();
		
		fromBackgroundChecker = new UpdateNeededChecker() {
			
			@Override
			public boolean checkForUpdateNeeded() {
				
				return isDbOutOfDate();
			}
			
			@Override
			public void onUpdateNeeded() {
				
				updateDb();
			}
		};
		
		// Unlike fromBackgroundChecker, this checks only that loading happened and the file
		// exists, not whether the content is stale.
		onCreateChecker = new UpdateNeededChecker() {
			
			@Override
			public boolean checkForUpdateNeeded() {
				
				boolean update = false;
				
				if (! LoadingScreenActivityBase.wasLoaded()) {
					
					update = true;
				}
				else {
					
					ContentDatabaseManager db = (ContentDatabaseManager) ((RenravelApplicationBase) getApplication()).getDatabaseManager();
					
					if (! db.dbExists()) {
						
						// If the database hasn't yet started loading, it won't exist
						update = true;
					}
				}
				
				return update;
			}
			
			@Override
			public void onUpdateNeeded() {
				
				updateDb();				
			}
		};
	}
	
	// holds the error message from the last synchronous update
	protected String lastError = "";
	
	protected boolean mIsPaused = false;  // can now be used by extending classes to make sure that no operations occur after onPause()
	
	protected boolean mResumedFromStart = false;
	protected boolean mHasBeenPaused = false;
	protected boolean mIsKeyLocked = false;
	protected boolean mSkipNextAdUpdate = false;
	private boolean mResumeCounted = false;

	protected Handler mHandler = null;
	private static int sDefaultLogLevel = RenravelActivityBase.LOG_LEVEL_1;
	// This CAN be changed in extending classes
	protected int mLogLevel = sDefaultLogLevel;

	protected float databaseUpdateProgress;
	
	public static void setDefaultLogLevel(int logLevel) {
		sDefaultLogLevel = logLevel;
	}

	/**
	 * Launches an activity that forces the database to be updated, and finishes this activity.
	 */
	protected void updateDb() {

		// LOADING_CLASS must be set before this runs. CLEAR_TOP reuses an existing loading
		// activity in the task and drops the activities above it.
		Intent i = new Intent(this, LOADING_CLASS);
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(i);
		finish();
	}

	/**
	 * @return {@code true} if the values in the local SQLite database are out of date
	 */
	protected boolean isDbOutOfDate() {

		boolean outOfDate;

		if (! LoadingScreenActivityBase.wasLoaded()) {

			outOfDate = true;
		} else {

			ContentDatabaseManager db = (ContentDatabaseManager) ((RenravelApplicationBase) getApplication()).getDatabaseManager();

			if (!db.dbExists()) {

				// If the database hasn't yet started loading, it won't exist
				outOfDate = true;
			} else {

				outOfDate = db.isOutOfDate();
			}
		}

		return outOfDate;
	}
	
	/**
	 * This method check if the db is OOD and perform the DB update if required.
	 * Also, the method checks if the latest unzipped DB is present
	 * and if not attempts to create it.
	 * 
	 */
	protected void checkAndUpdateDb() {
		
		if (isDBUpdateAllowed()) {
			
			// finish() inside updateDb does not end this method, so the gunzip check below still
			// runs.
			if (isDbOutOfDate()) {
				updateDb();
			}
			// Check if the last unziped db is present.
			// If not this attempts to create it
			ContentDatabaseManager db = (ContentDatabaseManager) ((RenravelApplicationBase) getApplication()).getDatabaseManager();
			if (!db.isMostRecentGZinflated()) {
				try {
					db.gunzipDb();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * 
	 * This method checks if a db update check should run when the app is
	 * started (from background). This can be overwritten by child class if the
	 * the scenario exists and needs to be handled differently.
	 * 
	 */
	protected boolean isDbUpdateCheckRequired() {
		
		boolean checkRequired = false;
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplication());
		
		// One-shot flag. Reading it as true clears it with a synchronous commit, so only the next
		// start checks.
		if (prefs.getBoolean(PREFS_FORCE_DB_CHECK, false)) {
			
			SharedPreferences.Editor edit = prefs.edit();
			edit.putBoolean(PREFS_FORCE_DB_CHECK, false);
			edit.commit();
			checkRequired = true;
		}
		
		return checkRequired;
	}

	public String getSectionName() {

		log(TAG, "getSectionName: " + sectionName, 1);

		return sectionName;
	}

	/**
	 * @return the url for the Market page for this app. It will first check the config database for the Url
	 * 		you provided in the "Review" section.  If it can't find that, it returns the market url for the app's package.
	 */
	protected String getMarketUrl() {

		String url;

		try {

			url = ConfigManager.getInstance().hashmapForKey("Review").get("Url").toString();
		} catch (Exception e) {

			url = "market://details?id=" + getPackageName();
		}

		log(TAG, "getMarketUrl: " + url, 1);

		return url;
	}
	
	/**
	 * Holds the activity weakly so the registration does not keep it alive. If the activity has
	 * been collected, the receiver unregisters itself on the next broadcast.
	 */
	private static class LocalBroadcastReceiver extends BroadcastReceiver {
		
		private final WeakReference<RenravelActivityBase> activityRef;
		
		private LocalBroadcastReceiver(RenravelActivityBase activity) {
			
			activityRef = new WeakReference<RenravelActivityBase>(activity);
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			
			RenravelActivityBase activity = activityRef.get();

			if (activity == null) {

				LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
			} else {


				if (activity.ACTION_LOCAL_BROADCAST.equals(intent.getAction())) {
					
					// The flags are checked independently, so one intent can both open the store
					// and finish.
					if (intent.getExtras().getBoolean(PARAM_REVIEW_OK, false)) {

						Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(activity.getMarketUrl()));
						activity.startActivity(i);
					}

					if (intent.getExtras().getBoolean(PARAM_CLOSE_FINISH, false)) {
						activity.finish();
					}

					if (intent.getExtras().getBoolean(PARAM_UNRECOVERABLE_ERROR, false)) {

						activity.finish();
					}

					if (intent.getExtras().getBoolean(PARAM_FTUI_ERROR, false)) {
						
						activity.finish();
					}

					if (intent.getExtras().getBoolean("BUNDLE_PARAM_NOTIFICATION_ACTION_REPOST", false)) {
						
						NotificationManager notificationManager =
								(NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
						
						Bundle notificationParam = intent.getExtras();
						// The notification id arrives as a string extra and must parse as a
						// decimal int. A missing extra means id 0.
						int resortId = Integer.parseInt(notificationParam.getString("BUNDLE_PARAM_FCM_PUSH_EXTRA", "0"));
						Intent launchingIntent = (Intent) notificationParam.getParcelable("BUNDLE_PARAM_LAUNCHING_INTENT");
						
						PendingIntent launchPendingIntent = PendingIntent.getActivity(activity, resortId, launchingIntent,
								PendingIntent.FLAG_ONE_SHOT);
						
						Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
						NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(activity)
								.setSmallIcon(notificationParam.getInt("BUNDLE_PARAM_NOTIFICATION_ICON_ID"))
								.setContentTitle(notificationParam.getString("BUNDLE_PARAM_FCM_PUSH_TITLE"))
								.setContentText(notificationParam.getString("BUNDLE_PARAM_FCM_PUSH_BODY"))
								.setAutoCancel(true)
								.setSound(defaultSoundUri)
								.setContentIntent(launchPendingIntent);

						// The same id is used for cancel and notify, so the new notification takes
						// the place of any earlier one with that id.
						notificationManager.cancel(resortId);
						notificationManager.notify(resortId, notificationBuilder.build());
					}
				}
			}
		}
	}

	@Override
	protected void onStart() {

		super.onStart();

		RenravelApplicationBase app = (RenravelApplicationBase) getApplication();

		// The toast is Toast.LENGTH_LONG, about 3.5 s, and the process is killed after
		// FORCE_EXIT_DELAY (5000 ms), once the toast is done.
		if (app.getUnrecoverableError() != null) {

			Toast.makeText(this, app.getUnrecoverableError(), Toast.LENGTH_LONG).show();
			Handler h = new Handler();
			h.postDelayed(new Runnable() {

				@Override
				public void run() {
					android.os.Process.killProcess(android.os.Process.myPid());
				}
			}, FORCE_EXIT_DELAY);
		}
		else {

			mResumedFromStart = true;

			// The first onStart after creation finds the flag false and only runs the one-shot
			// forced DB check. Later starts with the flag true count as returns from background.
			if (! wasStartedFromBackground) {
	
				wasStartedFromBackground = true;
				
				if(isDbUpdateCheckRequired()) {
					
					checkAndUpdateDb();
				}
			}
			else {
	
				try {
	
					Metrics.getInstance().restart();
				}
				catch (Exception e) {
	
				}
	
				onStartedFromBackground();
			}
		}
	} // end onStart()

	protected void onStartedFromBackground() {

		log(TAG, "onStartedFromBackground", 3);

		// The next onVerifiedResume skips initAds and clears this flag.
		mSkipNextAdUpdate = true;

		// The DB check is skipped entirely while the keyguard is showing.
		if (! isKeyLocked())  {

			checkAndUpdateDb();
		}
	}
	
	@Override
	// Forces exiting from state when screen is locked and unlocked to register the resume action
	public void onWindowFocusChanged(boolean hasFocus) {

		super.onWindowFocusChanged(hasFocus);

		// We track whether the key is locked so as not to interfere with pushes
		// back to this activity
		if ( hasFocus && mIsKeyLocked)  {

			mIsKeyLocked = false;

			// With mResumedFromStart already false, this takes the delayed path and is verified
			// 500 ms after unlock.
			onUnverifiedResume();
		}
	}

	@Override
	/** DON'T CALL THIS, onUnverifiedResume and onVerifiedResume are automatically called for you! */
	final protected void onResume() {

		super.onResume();

		onUnverifiedResume();
	}

	/**
	 * A resume that comes straight after onStart is verified at once, unless the keyguard is up.
	 * Any other resume waits RESUME_DELAY (500 ms) and is verified only if no onPause came in
	 * between, so a resume followed at once by a pause never reaches onVerifiedResume.
	 */
	protected void onUnverifiedResume() {
		
		Log.d(TAG, "onUnverifiedResume");

		mIsPaused = false;

		if (mResumedFromStart) {

			log(TAG, "onUnverifiedResume: resumed from start", 3);

			mResumedFromStart = false;

			if (isKeyLocked()) {

				log(TAG, "onUnverifiedResume: resumed from start: key locked", 3);
			}
			else {

				onVerifiedResume();
			}
		}
		else {

			if (mHandler != null) {

				mHandler.postDelayed(new Runnable() {

					@Override
					public void run() {
						log(TAG, "Running foreground check - call proceed with resume? " + String.valueOf(! mIsPaused), 2);
						if (! mIsPaused) {
							onVerifiedResume();
						}
					}
				}, RESUME_DELAY);
			}
		}
	}

	protected void onVerifiedResume() {

		log(TAG, "onVerifiedResume", 3);
		
		RenravelApplicationBase.setCurrentActivity(this);
		
		// Made getWebView() an abstract method so that the Activity itself has to decide
		// whether it has a single WebView. For instance, a tabbed Activity should Override
		// onVerifiedResume and call the appropriate method.
		resumeWebViewTimers(getWebView());
		AdManager.getInstance().resumeAds();
		
		// Read before initAds. No view metric is recorded while this section has an expanded ad.
		boolean sectionContainsExpandableAd = AdManager.getInstance().isAdExpanded(adSectionName);
		
		if (! inited) {

			inited = true;

			log(TAG, "initing ads", 1);
			AdManager.getInstance().setOnAdClickListener(this);
		}

		if (! mSkipNextAdUpdate) {

			AdManager.getInstance().initAds(adSectionName);
		}
		else {

			mSkipNextAdUpdate = false;
		}
		
		if (metricName != null && metricName.length() > 0 && !sectionContainsExpandableAd) {
			Metrics.getInstance().recordView(metricName);
		}

		// Paired with the decrement in onPause. hasForegroundActivity is true while this count is
		// above zero.
		if (! mResumeCounted) {

			sRunningActivityCount++;
			mResumeCounted = true;
		}
	}
	
	/**
	 * returns the main WebView in this activity or null if there isn't one.
	 */
	protected abstract WebView getWebView();
	
	@Override
	protected void onPause() {

		super.onPause();

		// mResumeCounted keeps a pause from decrementing without a matching verified resume.
		if (mResumeCounted) {

			sRunningActivityCount--;
			mResumeCounted = false;
		}

		mIsPaused = true;
		mHasBeenPaused = true;
		pauseWebViewTimers(getWebView());
		AdManager.getInstance().pauseAds();
		
		// Cleared now and set back to true 250 ms later. When this activity leaves through
		// startActivity and its variants, their 500 ms reset runs last and leaves the flag false,
		// so coming back counts as a normal start. A plain pause, such as going home, ends with
		// true, so the next onStart counts as a start from background. Returning within 250 ms
		// also counts as normal.
		wasStartedFromBackground = false;

        mHandler.postDelayed(new Runnable() {

            @Override
            public void run() {
                wasStartedFromBackground = true;
            }
        }, 250);
	}

	@Override
	protected void onStop() {

		super.onStop();

		if (! mIsPaused) {

			sRunningActivityCount++;
		}
	}

	/**
	 * One flag for every activity in the process. A pause or resume acts only when the state
	 * actually changes. It starts true, so the first resume always calls WebView.onResume.
	 */
	protected static boolean sWebViewPaused = true;

	static void callHiddenWebViewMethod(WebView webview, String name){

	    try {

	        // WebView.onPause and onResume became public API at level 11. Below that they are
	        // looked up by name, and any failure is ignored.
	        Method method = WebView.class.getMethod(name);
	        method.invoke(webview);
	    }
	    catch(Exception e) {
	    	
	    }
	}

	/*
	 * Start WebView engine if it was stopped, if necessary
	 */
	public static synchronized boolean resumeWebViewTimers(WebView wv) {

		Log.v(STAG, "resumeWebViewTimers: " + sWebViewPaused);
		boolean restarted = false;

		if (sWebViewPaused) {

			sWebViewPaused = false;

			if (wv != null) {
				if (Build.VERSION.SDK_INT >= 11) {
					wv.onResume();
				} else {
					callHiddenWebViewMethod(wv, "onResume");
				}
			}
			restarted = true;
		}

		return restarted;
	}

	/*
	 * Pause Browser engine (globally)
	 */
	public static synchronized boolean pauseWebViewTimers(WebView wv) {

		Log.v(STAG, "pauseWebViewTimers: " + ! sWebViewPaused);
		// Returns true only when the state changed and a non-null WebView was paused.
		boolean paused = true;

		if (! sWebViewPaused) {

			sWebViewPaused = true;

			if (wv != null) {
				if(Build.VERSION.SDK_INT >= 11) {
				    wv.onPause();
				} else {
					callHiddenWebViewMethod(wv, "onPause");
				}
				return paused;
			}
		}

		return false;
	}

	@Override
	protected void onDestroy() {

		if (receiver != null) {
			
			LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
		}
		
		if (adSectionName == null || adSectionName.equals(GENERIC_AD_SECTION_NAME)) {
			
			Log.w(TAG, "The activity had a generic ad section name.");
		}
		else{
			AdManager.getInstance().removeAds(adSectionName);
		}
		
		// Leaves the shared WebView flag and AdManager in the resumed state when this activity
		// goes away.
		resumeWebViewTimers(getWebView());
		AdManager.getInstance().resumeAds();

		super.onDestroy();
	}

	public static final int LOG_LEVEL_1 = 1;
	public static final int LOG_LEVEL_2 = 2;
	public static final int LOG_LEVEL_3 = 3;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		log(TAG, "onActivityResult", 3);
		super.onActivityResult(requestCode, resultCode, data);

		// This request code marks a return from AdActivity. If that activity was backgrounded, the
		// return is handled as a start from background.
		if (requestCode == AdActivity.REQUEST_CODE_WAS_BACKGROUNDED) {

			if (resultCode == RESULT_OK) {

				if (data.getBooleanExtra(AdActivity.EXTRA_WAS_BACKGROUNDED, false)) {

					try {

						Metrics.getInstance().restart();
					}
					catch (Exception e) {

					}

					onStartedFromBackground();
				}
			}
		}
	}

	@Override
	public void startActivity(Intent i) {

		log(TAG, "startActivityIntent: " + i, 2);
		super.startActivity(i);

        // Runs after onPause's 250 ms reset to true, so leaving through this call is not taken for
        // backgrounding.
        mHandler.postDelayed(new Runnable() {

            @Override
            public void run() {
                wasStartedFromBackground = false;
            }
        }, RESUME_DELAY);
	}

	@Override
	public void startActivityForResult(Intent intent, int requestCode) {

		log(TAG, "startActivityForResult", 3);
		super.startActivityForResult(intent, requestCode);

        mHandler.postDelayed(new Runnable() {

            @Override
            public void run() {

                wasStartedFromBackground = false;
            }
        }, RESUME_DELAY);
	}

	@Override
	public boolean startActivityIfNeeded(Intent intent, int requestCode) {

		log(TAG, "startActivityIfNeeded", 3);

		// The reset is posted only if an activity was really started; otherwise the pause-driven
		// value stays.
		boolean started = super.startActivityIfNeeded(intent, requestCode);

		if (started) {

	        mHandler.postDelayed(new Runnable() {

	            @Override
	            public void run() {
	            	
	                wasStartedFromBackground = false;
	            }
	        }, RESUME_DELAY);
		}

		return started;
	}

	protected boolean init(int configID, String packageName) {

		log(TAG, "init", 3);

		return init(configID, packageName, false, false);
	}

	protected boolean init(int configID, String packageName, boolean force, boolean incrementalUpdate) {

		log(TAG, "init", 3);

		boolean synchronousUpdateFailed = false;
		RenravelApplicationBase app = (RenravelApplicationBase) getApplication();

		// Does nothing once inited is set, and onVerifiedResume sets it on the first verified
		// resume. Call init before then.
		if (! inited && app.getUnrecoverableError() == null) {

			log(TAG, "need to init, starting init", 2);

			app.init();

			try {

				// Returns true only when updateCoreDatabase returns null. Every exception path
				// leaves it false and goes to the failure dialogs instead.
				synchronousUpdateFailed = app.updateCoreDatabase(
						Boolean.valueOf(force),
						Boolean.valueOf(incrementalUpdate), this) == null;
			}
			catch (DatabaseUpdateException e) {

				Log.e(TAG, "DatabaseUpdateException", e);
				onUpdateFail(e);
			}
			catch (DatabaseMidUpdateException e) {

				Log.e(TAG, "DatabaseMidUpdateException", e);
				onUpdateFail(e);
			}
			catch (DatabaseFTUIException e) {
				Log.e(TAG, "DatabaseFTUIException", e);
				this.showFTUIErrorDialog();
			}
			catch (MalformedURLException e) {

				Log.e(TAG, "MalformedURLException", e);
				onUpdateFail(e);
			}
		}
		else {

			log(TAG, "don't need to init", 2);
		}
		
		return synchronousUpdateFailed;
	}

	public boolean isPaused() {

		return mIsPaused;
	}

	public Handler getHandler() {

		return mHandler;
	}

	public void setLogLevel(int logLevel) {

		mLogLevel = logLevel;
	}

	protected void log(String tag, String msg, int logLevel) {

		// A lower level means more important. At the default level 1, only level-1 messages are
		// logged; level 3 messages need mLogLevel 3.
		if (logLevel <= mLogLevel) {

			Log.d(tag, msg);
		}
	}

	public static boolean hasForegroundActivity() {

		return sRunningActivityCount > 0;
	}

	@Override
	public void onStartUpdate() {

		log(TAG, "onStartUpdate", 3);
	}

	@Override
	public void onUpdateProgress(float progress) {

		databaseUpdateProgress = progress;

		if (mHandler != null) {
			// mHandler was created on the thread that built the activity, so the update hooks run
			// on that thread, not the caller's.
			mHandler.post(new Runnable() {

				@Override
				public void run() {
					RenravelActivityBase.this.onDatabaseUpdateProgress();
				}
			});
		}
	}

	@Override
	public void onUpdateComplete(ContentDatabaseManager db) {

		log(TAG, "onUpdateComplete", 3);

		if (mHandler != null) {

			mHandler.post(new Runnable() {

				@Override
				public void run() {

					onDatabaseUpdateComplete();
				}
			});
		}
	}

	@Override
	public void onUpdateFail(Exception e) {

		log(TAG, "onUpdateFail", 1);
		lastError = e.getMessage();
		
		// Check to see if we have a root content item in the DB -- perhaps we've reinstalled and we're not connected
		// and if so, we'll put up a nifty toast and let the rest of the app run!
		try {
			
			// If a "root" item exists, older content is present and the app carries on with stale
			// data. If the lookup itself throws, the IO dialog is shown, and a failure there is
			// ignored.
			ContentItem stale = ContentItemDAO.getInstance().findByComponentName("root",
					((RenravelApplicationBase) getApplication()).getDatabaseManager());
			
			if (stale != null) {
				
				onStaleDB();
				return;
			}
		}
		catch (Exception ex) {

			try {

				showIOExceptionDialog();
				return;
			}
			catch (Exception ex2) {

				return;
			}
		}
		// ...otherwise, we're in trouble!
		
		try {
			// An offline DatabaseUpdateException gets the warning dialog, which has no close
			// intent, so the activity stays. A FileNotFoundException cause gets the memory dialog.
			// Anything else gets the IO dialog, which finishes the activity when closed.
			if (e instanceof DatabaseUpdateException && e.getMessage().startsWith("Offline")) {
				
				this.showConnectionWarningDialog();
			}
			else if (e.getCause() instanceof FileNotFoundException) {
				showOutOfMemoryDialog();
			} else {
				showIOExceptionDialog();
			}
		} 
		catch (Exception ex) {
			
		}
	}
	
	/**
	 * This is what we get called with inside onUpdateFail if we hit an exception, but we also have a root content item in the
	 * database. Most likely an error circumstance, and the data will be stale.
	 */
	public void onStaleDB() {
		
		try {
			
			showSTUEToast();
			
			mHandler.post(new Runnable() {

				@Override
				public void run() {

					onDatabaseUpdateFail();
				}
			});
		}
		catch (ClassCastException ce) {

			try {

				showIOExceptionDialog();
			}
			catch (Exception e) {

			}
		}	
	}

	
	protected void onDatabaseUpdateProgress() {}

	protected void onDatabaseUpdateComplete() {
	}

	protected void onDatabaseUpdateFail() {}

	public void onAdClick(AdManager.ClickThruType targetType) {

		log(TAG, "onAdClick", 3);

		// Metrics restart only for clicks that leave the app for the external browser.
		if (targetType.equals(AdManager.ClickThruType.ExternalWeb)) {

			Metrics.getInstance().restart();
		}
	}

	protected static class DatabaseFailRunnable implements Runnable {

		private WeakReference<RenravelActivityBase> ref;

		public DatabaseFailRunnable(RenravelActivityBase activity) {
			ref = new WeakReference<RenravelActivityBase>(activity);
		}

		@Override
		public void run() {
			ref.get().onDatabaseUpdateFail();
		}
	}

	@Override
	public void onLowMemory() {
		log(TAG, "onLowMemory", 2);

		MediaCache.getInstance().onLowMemory();
	}

	/**
	 * Empty hook. Subclasses override it to show the stale-data toast.
	 */
	protected void showSTUEToast() {
		return;
	}

	protected boolean isNetworkActive() {

		ConnectivityManager conn = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		NetworkInfo info = conn.getActiveNetworkInfo();
		// getActiveNetworkInfo returns null when there is no default network.
		boolean connected = info != null && info.isConnected();
		Log.d(TAG, "isNetworkActive: " + connected);

		return connected;
	}
	/*
	 * Check whether getReachabilityUrl(), used for testing internet connectivity, returns status code 200 or 403.
	 * This is useful in cases where we're connected to a hotspot that requires a login, but we can't know it.
	 * It should not be used to replace isNetworkActive() but just in case when we need to test actual internet access.
	 */
	protected boolean isNetworkResponsive() {

		boolean connected = false;
		
		// Blocks for up to about 5 s to connect plus 8 s per read, so call this off the main
		// thread.
		if (isNetworkActive()) {
		
			String host = this.getReachabilityUrl();

			if (host == null) {

				return connected;
			}
	
			HttpGet httpGet = new HttpGet(host);
			HttpParams httpParameters = new BasicHttpParams();
			// Set the timeout in milliseconds until a connection is established.
			int timeoutConnection = 5000;
			HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
			// Set the default socket timeout (SO_TIMEOUT)
			// in milliseconds which is the timeout for waiting for data.
			int timeoutSocket = 8000;
	
			HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
			DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);
			try {
				HttpResponse response = httpClient.execute(httpGet);
				int code = response.getStatusLine().getStatusCode();
				
				Log.d(TAG, "network status code is " + code);
				
				// 403 counts as reachable as well as 200. Any exception counts as unreachable.
				if (code == 200 || code == 403) {
					
					connected = true;
				}
			}
			catch (Exception e) {
				e.printStackTrace();
			}
			finally {
				httpClient.getConnectionManager().shutdown();
			}
		}

		return connected;
	}
	
	/**
	 * 
	 * @return the url used to verify if the network is reachable, or null if it is not set in the config.
	 */
	protected String getReachabilityUrl() {
		
		String url = null;
		
		try {
			url = ConfigManager.getInstance().hashmapForKey("Reachability").get("TestHost").toString();
		}
		catch (Exception e) {
			Log.w(TAG, "Reachability TestHost not set in config DB");
		}
		
		return url;
	}
	
	/**
	 * Subclasses should override this to restrict when the core database may be updated.
	 * 
	 * @return {@code true} if the core database may be updated, {@code false} otherwise.
	 */
	protected boolean isDBUpdateAllowed() {
		
		return true;
	}

	public boolean showIOExceptionDialog() {
		
		Bundle bundle = new Bundle();

		bundle.putInt("PARAM_TITLE_ID", R.string.dialog_ioe_title);
		bundle.putInt("PARAM_MSG_ID", R.string.dialog_ioe_message);
		bundle.putInt("PARAM_POSITIVE_BTN_ID", R.string.close);
		bundle.putBoolean("PARAM_CANCELABLE", false);

		Intent i = new Intent(ACTION_LOCAL_BROADCAST);
		// Closing the dialog broadcasts this intent, and the receiver finishes the activity.
		i.putExtra(PARAM_CLOSE_FINISH, true);
		bundle.putParcelable("PARAM_INTENT_ON_POSITIVE", i);

		return(showRenravelAlertDialog(bundle));
	}
	
	public boolean showOutOfMemoryDialog() {
		
		Bundle bundle = new Bundle();

		bundle.putInt("PARAM_TITLE_ID", R.string.dialog_memory_error_title);
		bundle.putInt("PARAM_MSG_ID", R.string.dialog_memory_error_message);
		bundle.putInt("PARAM_POSITIVE_BTN_ID", R.string.close);
		bundle.putBoolean("PARAM_CANCELABLE", false);

		Intent i = new Intent(ACTION_LOCAL_BROADCAST);
		i.putExtra(PARAM_CLOSE_FINISH, true);
		bundle.putParcelable("PARAM_INTENT_ON_POSITIVE", i);

		return(showRenravelAlertDialog(bundle));
	}
	
	public boolean showConnectionErrorDialog() {
		
		Bundle bundle = new Bundle();

		bundle.putInt("PARAM_TITLE_ID", R.string.dialog_network_unavailable_title);
		bundle.putInt("PARAM_MSG_ID", R.string.dialog_network_unavailable_error);
		bundle.putInt("PARAM_POSITIVE_BTN_ID", R.string.close);
		bundle.putBoolean("PARAM_CANCELABLE", false);

		Intent i = new Intent(ACTION_LOCAL_BROADCAST);
		i.putExtra(PARAM_CLOSE_FINISH, true);
		bundle.putParcelable("PARAM_INTENT_ON_POSITIVE", i);

		return(showRenravelAlertDialog(bundle));
	}

	public boolean showConnectionWarningDialog() {

		
		Bundle bundle = new Bundle();

		bundle.putInt("PARAM_TITLE_ID", R.string.dialog_network_unavailable_title);
		bundle.putInt("PARAM_MSG_ID", R.string.dialog_network_unavailable_warning);
		bundle.putInt("PARAM_POSITIVE_BTN_ID", R.string.ok);
		bundle.putBoolean("PARAM_CANCELABLE", false);

		// No positive intent here, so dismissing the warning leaves the activity running.
		return(showRenravelAlertDialog(bundle));
	}
	
	public boolean showReviewDialog() {

		Bundle bundle = new Bundle();

		// When the "Review" config exists, it must hold both MessageTitle and MessageBody.
		HashMap hash = ConfigManager.getInstance().hashmapForKey("Review");

		if (hash != null) {
			bundle.putString("PARAM_TITLE_STRING", hash.get("MessageTitle").toString());
			bundle.putString("PARAM_MSG_STRING", hash.get("MessageBody").toString());
		}
		else {

			bundle.putInt("PARAM_TITLE_ID", R.string.dialog_ask_review_title);
			bundle.putInt("PARAM_MSG_ID", R.string.dialog_ask_review_message);
		}

		bundle.putInt("PARAM_POSITIVE_BTN_ID", R.string.ok);
		bundle.putInt("PARAM_NEGATIVE_BTN_ID", R.string.cancel);

		Intent i = new Intent(ACTION_LOCAL_BROADCAST);
		i.putExtra(PARAM_REVIEW_OK, true);
		bundle.putParcelable("PARAM_INTENT_ON_POSITIVE", i);

		return(showRenravelAlertDialog(bundle));
	}
	
	protected boolean showFTUIErrorDialog() {
		
		Bundle bundle = new Bundle();
		
		bundle.putInt("PARAM_TITLE_ID", R.string.dialog_ftui_error_title);
		bundle.putInt("PARAM_MSG_ID", R.string.dialog_ftui_error_message);
		bundle.putInt("PARAM_POSITIVE_BTN_ID", R.string.ok);
		bundle.putBoolean("PARAM_CANCELABLE", false);

		Intent i = new Intent(ACTION_LOCAL_BROADCAST);
		i.putExtra(PARAM_FTUI_ERROR, true);
		bundle.putParcelable("PARAM_INTENT_ON_POSITIVE", i);

		return(showRenravelAlertDialog(bundle));
	}
	
	/**
	 * show an alert dialog set to be unrecoverable.
	 */
	protected boolean showUnrecoverableErrorDialog(String message, String title) {

		Bundle bundle = new Bundle();

		bundle.putString("PARAM_TITLE_STRING", title);
		bundle.putString("PARAM_MSG_STRING", message);
		bundle.putInt("PARAM_POSITIVE_BTN_ID", R.string.ok);
		bundle.putBoolean("PARAM_CANCELABLE", false);

		Intent i = new Intent(ACTION_LOCAL_BROADCAST);
		i.putExtra(PARAM_UNRECOVERABLE_ERROR, true);
		bundle.putParcelable("PARAM_INTENT_ON_POSITIVE", i);

		return(showRenravelAlertDialog(bundle));
	}
	
	// Should be overridden if we use other than com.renravel.corelib.RenravelDialogFragment
	/**
	 * Shows a RenravelDialogFragment
	 */
	public boolean showRenravelAlertDialog(Bundle params) {
		
		boolean shown = false;
		
		// Only one RenravelDialogFragment at a time. Later requests return false and are dropped.
		if (! dialogVisible()) {
			
			RenravelDialogFragment f = RenravelDialogFragment.newInstance(params);
			f.show(getSupportFragmentManager(), "DIALOG");
			shown = true;
		}
		
		return(shown);
	}
	
	public boolean dialogVisible() {
		
		boolean b = false;
		
		List<Fragment> fl = this.getSupportFragmentManager().getFragments();
		
		if (fl != null && fl.size() > 0) {
			
			// Only the last fragment in the manager's list is checked, and the list may hold null
			// entries.
			Fragment f = fl.get(fl.size() - 1);
			
			if (f != null && f instanceof RenravelDialogFragment) {
				
				b = true;
			}
		}
		
		return(b);
	}
	
	@Override
	public void onAttachedToWindow()
	{
		log(TAG, "onAttachedToWindow", 3);
	    super.onAttachedToWindow();
	    // Forces a 32-bit window format.
	    getWindow().setFormat(PixelFormat.RGBA_8888);   
	}

	public String getMetricName() {
		log(TAG, "getMetricName: " + metricName, 1);
		return metricName;
	}

	public void setMetricName(String metricName) {
		log(TAG, "setMetricName: " + metricName, 1);
		this.metricName = metricName;
	}
	
	protected void fixWonkyGalaxyTab7(){
		DisplayMetrics display = getResources().getDisplayMetrics();
		
		/* For some reason on the Galaxy Tab 7 (which has a resolution of 600X1024) 
		 * Android seems to report a density of 1.5, although its density should be 1.  
		 */
		if (display.density == 1.5 && display.densityDpi == 240 && display.widthPixels == 600 && display.heightPixels == 1024 && display.xdpi < 170 && display.ydpi < 170){
			display.densityDpi = 160;
			display.density = 1.0f;
			display.scaledDensity = 1.0f;
			getResources().updateConfiguration(getResources().getConfiguration(), display);
		}
	}

	protected boolean isKeyLocked() {

		boolean withinKeyLock = false;

		KeyguardManager myKM = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);

        // Also records the lock state in mIsKeyLocked, which onWindowFocusChanged reads.
        if( myKM.inKeyguardRestrictedInputMode() ) {
        	withinKeyLock = true;
        	mIsKeyLocked = true;
        }
        else {
        	mIsKeyLocked = false;
        }

		return withinKeyLock;
	}
	
	@Override
	public void onAdAttachedToActivity(ZBiMASTAdView sender) {
		
	}

	@Override
	public void onAdDetachedFromActivity(ZBiMASTAdView sender) {
		
	}

	@Override
	public boolean onAdClicked(ZBiMASTAdView sender, String location) {
		
		if (location.startsWith("http://")) {
			
			Metrics.getInstance().restart();
		}

		return true;
	}

	@Override
	public void onAdExpanded(ZBiMASTAdView sender, int height, int width) {

	}

	@Override
	public void onAdResized(ZBiMASTAdView sender, int height, int width) {
	}

	@Override
	public void onAdCollapsed(ZBiMASTAdView sender) {

	}

	protected void setSectionNameForAdsInLayout(ViewGroup vg) {
		
		log(TAG, "setSectionNameForAdsInLayout: " + vg, 3);
		if (vg != null){
			int adCount = vg.getChildCount();
			// Only direct children are visited. Children that are not ad views fail the cast and
			// are skipped.
			for(int index = 0; index < adCount; index++ ){
				 View child = vg.getChildAt(index);
				 try{
					 BaseMoceanAdView adView = (BaseMoceanAdView) child;
					 adView.setSectionName(adSectionName);
				 }
				 catch(ClassCastException ce){
					 //not a mock banner
				 }
			 }
		}
	}
}
