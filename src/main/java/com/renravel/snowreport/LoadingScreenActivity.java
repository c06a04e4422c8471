/*
 * Runs the launch screen: it starts the base-class loading with init and forwards the launch ad's
 * rich-media events to this class. Database progress callbacks raise a 0 to 100 progress bar and
 * fade in three background layers as thresholds are crossed. Each startMainActivity call made
 * while preconditions is positive only decrements it; once the count is zero or less, the call
 * waits for window focus, then forwards the normalized inbound extras and a hasLaunchAd flag to
 * MainActivity and finishes. A hidden-state rich-media event also calls startMainActivity, through
 * mHandler.
 */
package com.renravel.snowreport;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.renravel.ZBiMASTAdView.ZBiMASTAdDelegate;
import com.renravel.ZBiMASTAdView.ZBiMASTAdView;
import com.renravel.corelib.LoadingScreenActivityBase;
import com.renravel.corelib.WindowFocusOverride;
import com.renravel.corelib.ads.interfaces.ILaunchAd;
import com.renravel.corelib.ads.views.mraid.LoadingAdView;
import com.renravel.notification.NotificationUtils;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Iterator;

public class LoadingScreenActivity extends LoadingScreenActivityBase implements ZBiMASTAdDelegate.RichmediaEventHandler 
{
	private static final String TAG = "LoadingActivity";

	private static final int PROGRESS_MIN			 = 0;
	private static final int PROGRESS_MAX			 = 100;

	private static final int PROGRESS_DELTA_MINUTE	 = 2;
	private static final int PROGRESS_DELTA_QUARTER	 = 25;

	/**
	 * Entry i is the progress at which layer i fades in; entry 0 belongs to the layer shown from
	 * the start, and 1000 lies above PROGRESS_MAX, so the last band never ends.
	 */
	private static final int[] PROGRESS_SHOW_LAYER 	 = new int[] { /* progress */ PROGRESS_MIN, /* layer 1 */ 28, /* layer 2 */ 35, /* layer 3 */ 55, /* final layer */ 1000 }; 

	/**
	 * Next layer to fade in; it starts at 1 because layer 0 is already shown.
	 */
	private int loadingbgIndex = 1;
	private ImageView[]			loadingbg;
	private boolean[]			loadingbgShown;
	private ProgressBar			progress;
	private AlphaAnimation[]	animFadeIn;
	
	private boolean hasLaunchAd = false;
	
	@Override
	protected void onStartedFromBackground() {
		super.onStartedFromBackground();
		Log.d(TAG, "onStartedFromBackground");
	}

	@Override
	public void onSuccessfulCreate(Bundle savedInstanceState)
	{
		Log.d(TAG, "OnSuccessfulCreate");
		super.onSuccessfulCreate(savedInstanceState);

		setContentView(R.layout.loading);
		
		progress = (ProgressBar)findViewById(R.id.loadingProgress);
		progress.setProgress(PROGRESS_MIN);
		progress.setMax(PROGRESS_MAX);

        // Only indexes 1 to 3 get views; index 4 pairs with the 1000 threshold, which is never
        // reached because getProgress is at most 100 and one step adds at most 25.
        loadingbg = new ImageView[PROGRESS_SHOW_LAYER.length];
        loadingbg[1] = (ImageView)findViewById(R.id.loadingbg2);
        loadingbg[2] = (ImageView)findViewById(R.id.loadingbg3);
        loadingbg[3] = (ImageView)findViewById(R.id.loadingbg4);
        
        loadingbgShown = new boolean[loadingbg.length];
        loadingbgShown[0] = true;
        // A zero-length 0-to-0 alpha with fill-after hides layers 1 to 3 while they keep their
        // place in the layout.
        AlphaAnimation alpha = new AlphaAnimation(0.0F, 0.0F);
        alpha.setDuration(0);
        alpha.setFillAfter(true);
        loadingbg[1].startAnimation( alpha );
        loadingbg[2].startAnimation( alpha );
        loadingbg[3].startAnimation( alpha );
        
        animFadeIn = new AlphaAnimation[ loadingbgShown.length ];
        // Index 0 gets no animation because layer 0 is never faded in.
        for(int index = 1; index < loadingbgShown.length; index++)
        {
        	animFadeIn[index] = new AlphaAnimation(0.0F, 1.0F);
        	animFadeIn[index].setDuration(800);
        	animFadeIn[index].setFillAfter(true);
        }        
        
        addPrecondition(1);
		
		// All preconditions must be met before the main activity is started.
        addPrecondition();
        Log.d(TAG, "Init being called!");
        init(R.raw.parsedconfig, getPackageName());

        getLaunchAdView().setOnRichmediaEventListener(this);
    }
	
	@Override
    public void onDestroy ()
    {
    	super.onDestroy();
    }
	
	@Override
	protected synchronized void startMainActivity() 
	{					
    	Log.d(TAG, "StartMainActivity: preconditions = "+preconditions);
	    // Each call made before the count reaches zero or less consumes one precondition and
	    // returns.
	    if(preconditions <= 0)
	    {
			// Make sure focus is on our window before starting the main activity
			if(!hasWindowFocus())
			{
				// Without focus, wait for the window to regain it and try again then.
				Window w = getWindow();
				// Create an anonymous class that extends the WindowFocusOverride class
				w.setCallback(new WindowFocusOverride()
				{
					@Override
					public void onWindowFocusChanged(boolean hasFocus) 
					{
						// Every focus change calls startMainActivity again; without focus it
						// installs another callback, and with focus it proceeds.
						LoadingScreenActivity.this.startMainActivity();
					}		
				});				
			}
			else
			{
				/* Normalize any notification extras carried by the inbound intent. */
				Intent inboundIntent = 	getIntent();
				Bundle extras;
				if(null != inboundIntent)
					extras = NotificationUtils.normalizeNotifications(inboundIntent.getExtras());
				else
					extras = new Bundle();
				
				Log.d(TAG, "Loading Screen, started with extras...");					
				// Logs each extra with its value and runtime type, writing "<null>" for null
				// values.
				for(Iterator<String> itor = extras.keySet().iterator(); itor.hasNext();)
				{
					String key = itor.next();
					Object value = extras.get(key);
					String type;
					if(null != value)
						type = value.getClass().getSimpleName();
					else
						type = "<null>";
					Log.d(TAG, MessageFormat.format("Key: {0} Value: {1}  Type:{2}", key, null != value ? value.toString() : "<null>", type));
				}
					
				Intent outboundIntent = new Intent(getApplication(), getMainActivityClass());
				outboundIntent.putExtras(extras);
				outboundIntent.putExtra("hasLaunchAd", hasLaunchAd);
				// Starts MainActivity in a new task with CLEAR_TOP, and finish removes this screen
				// from the back stack.
				outboundIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(outboundIntent);
				finish();
			}
	    }
	    else
	    {
	    	preconditions--;
	    }
	}
	
	@Override
	protected void onDatabaseUpdateComplete() 
	{		
		Log.d(TAG, "OnDatabaseUpdateComplete()");
		
		// Increase the progress
		updateProgress(PROGRESS_DELTA_QUARTER);
		
		// The bar is advanced before the base class handles completion.
		super.onDatabaseUpdateComplete();
	}
	
	@Override
	protected void onDatabaseUpdateProgress() 
	{
		Log.d(TAG, "OnDatabaseUpdateProgress()");
		
		// Each progress callback adds 2, against 25 for completion.
		updateProgress(PROGRESS_DELTA_MINUTE);
	}

	private synchronized void updateProgress(int increase)
	{
		// Example: at 26 with index 1, adding 2 gives 28, the loop leaves index at 1, and since 28
		// is at least 28 and below 35, layer 1 fades in and index becomes 2.
		int currProgress = progress.getProgress();
		Log.d(TAG, "OnDatabaseUpdateProgress(progress="+currProgress+"+"+increase+")");

		currProgress += increase;
		progress.setProgress(currProgress);

		// Layer 0 is skipped by the catch-up loop because it starts shown. loadingbgIndex moves on
		// after its layer fades in, or when progress has already passed its band.
		while( loadingbgIndex < PROGRESS_SHOW_LAYER.length - 2 &&
				currProgress >= PROGRESS_SHOW_LAYER[loadingbgIndex+1] )
		{
			// Example: at 30 with index 1, adding 25 gives 55; the loop moves index to 2 (55 >=
			// 35) and then to 3 (55 >= 55) and stops there, so below layer 3 fades in, and layers
			// 2 and 1 fade in as skipped ones.
			loadingbgIndex++;
		}
		if( false == loadingbgShown[loadingbgIndex] &&
				// Check if want to show another layer
				currProgress >= PROGRESS_SHOW_LAYER[loadingbgIndex] &&						
				currProgress  < PROGRESS_SHOW_LAYER[(loadingbgIndex)+1])
		{
			// If we missed out on showing layer(s), show them 
			for(int previousbg = loadingbgIndex-1; previousbg > 0; previousbg--)
			{
				if( false == loadingbgShown[previousbg] )
				{
					Log.d(TAG, "Fade-in skipped layer "+previousbg);
					loadingbg[previousbg].startAnimation( animFadeIn[previousbg] );
					loadingbgShown[previousbg] = true;
				}
			}
			
			Log.d(TAG, "Fade-in current layer "+loadingbgIndex);
			loadingbg[loadingbgIndex].startAnimation( animFadeIn[loadingbgIndex] );
			loadingbgShown[loadingbgIndex] = true;

			// Setup the next layer
			loadingbgIndex++;		
		}
		
		
	}
	
	/**
	 * Shows the IO error dialog if the network is not responsive;
	 * otherwise lets the base class handle the stale database.
	 */
	@Override
	public void onStaleDB()
	{	
		Log.d(TAG, "onStaleDB");
		
		// Without a responsive network the stale database is not passed to the base class; any
		// exception from the dialog is swallowed.
		if(!isNetworkResponsive())
		{
			// It is likely that a connection isn't available
			try 
			{ 
				Log.d(TAG, "network not responsive");
				// Alert the user to IO issue
				showIOExceptionDialog();
			} 
			catch (Exception e) 
			{ 
				/* Ignored */	
			}
			
		}
		else
		{
			Log.d(TAG, "network OK; DB stale");
			super.onStaleDB();
		}
	}
	
	@Override
	protected Class<?> getMainActivityClass()
	{
		Log.d(TAG, "getMainActivityClass");
		return MainActivity.class;
	}
	
	// Web view used for the user agent string.
	protected WebView getUserAgentWebView()
	{
		Log.d(TAG, "getUserAgentWebView");
		// The view must be a WebView in the loading layout or the cast fails.
		return (WebView)findViewById(R.id.userAgentWebView);
	}

	@Override
	protected ILaunchAd getLaunchAdView() 
	{
		Log.d(TAG, "getLaunchAdView");
		// The launchAd view must be a LoadingAdView, which is returned as the ILaunchAd the base
		// class uses.
		return (LoadingAdView)findViewById(R.id.launchAd);
	}
	
	@Override
	protected String getAdSectionName() {
		return "Loading"; 
	}


	@Override
	protected ViewGroup getAdsViewGroup() {
		return (ViewGroup)findViewById(R.id.launchLayout);																
	}
	
	@Override
	public void onRichmediaEvent(ZBiMASTAdView sender, String name, String params) {
		Log.d(TAG, "richmedia callback: "+"name="+name+" params="+params);
		
        // Assumes name is non-null; a close event calls startAdTimer with false and a reason text
        // for the log.
        if(name.equals("close")) {
        	startAdTimer(false, "richmedia callback: "+"name="+name);
        } else if (params != null) {
        			
			// Params are space-separated tokens, and only tokens that split into exactly two parts
			// on ":" go into the map; for example "fireChangeEvent handler:stateChange
			// with:hidden" gives three tokens and a map with handler=stateChange and with=hidden,
			// which passes the check below.
			String arrParam[] = params.split(" ");
			HashMap<String, String> map = new HashMap<String, String>();
			for (String param : arrParam) {
    			if (param.contains(":")) {
    				String temp[] = param.split(":");
    				if (temp.length==2) {
    					map.put(temp[0],temp[1]);
    				}
    			}
			}
	
			if (arrParam.length == 3 && arrParam[0].equals("fireChangeEvent") && "stateChange".equals(map.get("handler")) && "hidden".equals(map.get("with"))) {
				// The call is posted through the base class's mHandler instead of being made
				// directly from the ad callback.
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						startMainActivity();
					}
				});
			}
		} 
	}
}
