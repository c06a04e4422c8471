package com.renravel.corelib;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Window;
import android.webkit.WebView;

import com.renravel.corelib.ads.AdDisplayLogic;
import com.renravel.corelib.ads.AdManager;
import com.renravel.corelib.ads.interfaces.ILaunchAd;
import com.renravel.corelib.ads.interfaces.Initable;
import com.renravel.corelib.ads.interfaces.OnAdLoadResultListener;
import com.renravel.widgets.WidgetUtil;

import java.util.Timer;
import java.util.TimerTask;

/**
 * This class serves as the base class for the renravel applications loading screen, which downloads the application database, as well as handles display of an
 * ad while the app is initializing.  This class manages the counts that determine whether the loading screen exit, and also handles ad view display logic.
 *
 * The loading screen will wait to exit until all ways to continue have been triggered or satisfied.
 *
 */
public abstract class LoadingScreenActivityBase extends RenravelActivityBase implements OnAdLoadResultListener {

	/**
	 * startMainActivity launches only when this is zero or below. Each call made while it is above
	 * zero just uses one up.
	 */
	protected int preconditions;
	private boolean userAgentSet;
	private ILaunchAd launchAd;
	private Class<?> mainActivityClass;
	private static boolean hasLoaded = false;
	private static final String TAG = "LoadingScrnActivityBase";

    protected LoadingScreenActivityBase(){
        userAgentSet = false;
        // Starting at 1 means two startMainActivity calls are needed. Example: the DB update takes
        // it from 1 to 0 with no launch, then the ad timer's call launches.
        preconditions = 1;
    }

    @Override
    protected boolean shouldCheckOnCreate()
   	{
   		return false;
   	}

	protected void addPrecondition(){
		preconditions++;
	}

	protected void addPrecondition(int incrementBy){
		preconditions += incrementBy;
	}

	protected void removePrecondition(){
		preconditions--;
	}

	public boolean isLaunchAdSet() {
		return userAgentSet && launchAd != null;
	}

	/**
	 * Stores the current app version and resets the ad display state once the activity has been created.
	 */
	@Override
	public void onSuccessfulCreate(Bundle savedInstanceState) {
		updateVersionPrefs();
		// let's make sure we reset the AdDisplayLogic instance
		AdDisplayLogic.getInstance().reset();
		SharedPreferences defaultSP = PreferenceManager.getDefaultSharedPreferences(getApplication());
		SharedPreferences.Editor editor = defaultSP.edit();
		editor.putBoolean("forceDbCheckFromBg", false);
		editor.commit();

	}

	@Override
	protected void onStartedFromBackground() {

	}

	/**
	 * Sets a static flag, so wasLoaded stays true for later instances too.
	 */
	public void quickStart() {
		super.onStart();
		hasLoaded = true;
	}

	/**
	 * On Start, we must kick-off the set-up of getting whatever ad we intend to display.
	 */
	@Override
	public void onStart() {
		quickStart();
		ILaunchAd currentAd = getLaunchAdView();
		launchAd = currentAd;
		mainActivityClass = getMainActivityClass();
		userAgentSet = true;
		if (currentAd != null) {
			// The listener goes on first: initAds reports a failure at once when ads are off.
			currentAd.setOnAdLoadResultListener(this);

			// lets initialize the ads
			AdManager.getInstance().registerAd((Initable)currentAd);
			AdManager.getInstance().initAds(getAdSectionName());
		}

		else{
			// no launch ad, so just resume the regular ads
			AdManager.getInstance().resumeAds();
		}

		mSkipNextAdUpdate = true;
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();

		// Detaching the listener keeps late ad results from reaching a destroyed activity.
		if (launchAd != null) {
			launchAd.setOnAdLoadResultListener(null);
			launchAd = null;
		}
	}

	@Override
	protected void onDatabaseUpdateComplete()
	{
		Log.d(TAG, "DB update complete!");
		startMainActivity();
	}

	@Override
	protected void onDatabaseUpdateFail()
	{
		Log.d(TAG, "DB update failed!");
		startMainActivity();
	}

	@Override
	public void onSuccess() {
		Log.d(TAG, "onSuccess (ad)");

		try
		{
			startAdTimer(false, "download onSuccess (ad)");
		} catch (NullPointerException e)
		{
			Log.w(TAG, "Did ad finish after LoadingScreen finished?", e);
		}
	}

	@Override
	public void onFailure(String response) {
		Log.d(TAG, "onFailure (ad)");

		// A failed ad drops the count by two. Example: from 1 to -1, so the very next
		// startMainActivity call launches without waiting for another event.
		removePrecondition();
		removePrecondition();

		try
		{
			startAdTimer(false, "download onFailure (ad)");
		} catch (NullPointerException e)
		{
			Log.w(TAG, "Did ad finish after LoadingScreen finished?", e);
		}
	}

	protected synchronized void startMainActivity(){
		Log.d(TAG, "startMainActivity");
		Log.d(TAG, "Preconditions: " + String.valueOf(preconditions));
		if(preconditions <= 0){
			// Without focus, the launch is retried on the next focus change through a replacement
			// window callback. The count is not decremented on this path.
			if(!hasWindowFocus()){
				Window w = getWindow();
				w.setCallback(new WindowFocusOverride(){

					@Override
					public void onWindowFocusChanged(boolean hasFocus){
						startMainActivity();
					}
				});
			}else{
				Log.d(TAG, "Actually starting main activity class: " + mainActivityClass.getSimpleName());
				Intent intent = new Intent(getApplication(), mainActivityClass);
				Intent orig = getIntent();
				// Push extras are copied only when the launching intent has no ordinary extras.
				if(orig.getExtras() != null)
				{
					intent.putExtras(orig.getExtras());
				}
				else if( WidgetUtil.hasPushExtras(orig) )
				{
					WidgetUtil.prepareNewIntent(orig, intent);
				}
				// The loading screen finishes after starting the main activity, so it does not
				// stay on the back stack.
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				finish();
			}
		}else{
			preconditions--;
		}
	}

	/**
	 * getDisplayTime is in seconds. Example: 3 becomes 3000 ms. launchAd is read only when
	 * enforceMinimum is true; otherwise the delay is 0.
	 */
	protected void startAdTimer(boolean enforceMinimum, String reason){
		int displayTime = 0;
		if(enforceMinimum)
		{
			displayTime = launchAd.getDisplayTime() * 1000;
		}

		Log.d(TAG, "scheduling startMainActivity() to start in " + displayTime + " msecs due to " + reason);
		Timer adTimer = new Timer();
		adTimer.schedule(new TimerTask(){
			@Override
			public void run() {
				// The Timer thread posts to mHandler so that startMainActivity runs on the
				// handler's thread. Nothing happens if mHandler is null.
				if (null != mHandler) {
					mHandler.post(new Runnable(){
						@Override
						public void run()
						{
							startMainActivity();
						}
					});
				}
			}
		}, displayTime);
	}

	protected void updateVersionPrefs() {
		VersionUtility util = new VersionUtility(this);
		try {
			int curVer = this.getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
			Log.d(TAG, "setting current version to " + curVer);
			util.setCurrentRunVersion(curVer);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}

    protected abstract ILaunchAd getLaunchAdView();
    protected abstract Class<?> getMainActivityClass();
    
    @Override
    protected String getAdSectionName()
    {
    	return "Loading";
    }
    
    @Override
    protected WebView getWebView(){
    	return null;
    }
    
    @Override
    public void onAttachedToWindow(){
    	super.onAttachedToWindow();
    	getWindow().setFormat(PixelFormat.RGBA_8888);
    }
    
	public static boolean wasLoaded() {
		return hasLoaded;
	}
}
