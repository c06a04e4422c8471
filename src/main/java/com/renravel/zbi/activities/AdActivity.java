package com.renravel.zbi.activities;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

public abstract class AdActivity extends Activity {
    /**
     * Instance field, not static, because getClass() names the concrete subclass, so each log line
     * shows both base and subclass.
     */
    private final String TAG = AdActivity.class.getSimpleName() + ":" + getClass().getSimpleName();
    
    public static final String EXTRA_WAS_BACKGROUNDED      = AdActivity.class.getName() + ".wasBackgrounded";
    public static final int    REQUEST_CODE_WAS_BACKGROUNDED             = 10;
    
    /**
     * Milliseconds. Resume checks wait the full 500 ms; onPause re-arms the background flag after
     * half of it, 250 ms.
     */
    protected static final int RESUME_DELAY = 500;
    
    protected Handler mHandler;
    protected boolean mWasStartedFromBackground = false;
    protected boolean mWasBackgrounded = false;
    protected boolean mResumedFromStart = false;
    protected boolean mIsPaused = false;
    private boolean mResumeDeferredByLock = false;
    
    /**
     * Activity lifecycle method
     * @see android.app.Activity
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.v(TAG,"onCreate");
        super.onCreate(savedInstanceState);
    }
    
    /**
     * Activity lifecycle method
     * @see android.app.Activity
     */
    @Override
    protected void onStart() {
        Log.v(TAG, "onStart");
        super.onStart();
        mIsPaused = false;
        mResumedFromStart = true;
        mHandler = new Handler();
        // The first start only sets the flag. A later start counts as from background only if at
        // least 250 ms passed after the last onPause, because onPause clears the flag and re-sets
        // it after that delay.
        if (!mWasStartedFromBackground) {
            mWasStartedFromBackground = true;
        } else {
            onStartedFromBackground();
        }
    }
    
    /**
     * Called when the activity is started from the Background
     */
    protected void onStartedFromBackground() {
        //this activity had to have came from an activity that 
        //was backgrounded, so to be transparent we set this value
        mWasBackgrounded = true;
    }
    
    /**
     * Saves the wasBackgrounded extra into the result Intent
     */
    protected void saveWasBackgrounded() {
        Intent i = getIntent();
        i.putExtra(EXTRA_WAS_BACKGROUNDED, mWasBackgrounded);
        setResult(RESULT_OK, i);
    }
    
    /**
     * Activity lifecycle method
     * @see android.app.Activity
     */
    protected final void onResume() {
        Log.v(TAG, "onResume");
        super.onResume();
        onUnverifiedResume();
    }

    /**
     * Called when a resume has not yet been verified
     */
    protected void onUnverifiedResume() {
        Log.v(TAG, "onUnverifiedResume");
        mIsPaused = false;
        
        //if we just started, check if we're in a locked state
        if (mResumedFromStart) {
            Log.v(TAG, "onUnverifiedResume: resumed from start");
            // Consumed once per start, so later resumes take the delayed path.
            mResumedFromStart = false;
            // While the lock screen is up, ads stay paused. onWindowFocusChanged retries once
            // focus returns.
            if (isKeyLocked()) {
                Log.v(TAG, "onUnverifiedResume: resumed from start: key locked");
                mResumeDeferredByLock = true;
            } else {
                onVerifiedResume();
            }
        } else {
            if (mHandler != null) {
                // Verifies only if no onPause arrived within RESUME_DELAY, so brief resumes do not
                // restart ads.
                mHandler.postDelayed(new Runnable() {
                    public void run() {
                        Log.v(TAG,"Running foreground check - call proceed with resume? " + String.valueOf(!mIsPaused));
                        if (!mIsPaused) {
                            onVerifiedResume();
                        }
                    }
                }, RESUME_DELAY);
            }
        }
    }
    
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        if (hasFocus && mResumeDeferredByLock && !mIsPaused && !isKeyLocked()) {
            mResumeDeferredByLock = false;
            onUnverifiedResume();
        }
        super.onWindowFocusChanged(hasFocus);
    }
    
    /**
     * Called when the onResume has been verified
     */
    protected void onVerifiedResume() {
        Log.v(TAG, "onVerifiedResume");
        onResumeAds();
    }

    /**
     * Activity lifecycle method
     * @see android.app.Activity
     */
    @Override
    protected void onPause() {
        Log.v(TAG, "onPause");
        super.onPause();
        mIsPaused = true;
        mResumeDeferredByLock = false;
        mWasStartedFromBackground = false;
        // Relies on mHandler having been created in onStart.
        mHandler.postDelayed(new Runnable() {
            public void run() {
                mWasStartedFromBackground = true;
            }
            
        }, RESUME_DELAY/2);
        
        onPauseAds();
    }
    
    /**
     * Activity lifecycle method
     * @see android.app.Activity
     */
    @Override
    protected void onStop() {
        Log.v(TAG,"onStop");
        super.onStop();
        // onPauseAds also runs in onPause, so implementations must tolerate being called twice in
        // a row.
        onPauseAds();
    }

    /**
     * Called to stop/pause ads
     */
    protected abstract void onPauseAds();
    
    /**
     * Called to resume/start ads 
     */
    protected abstract void onResumeAds();
    
    /**
     * Determines if the device lock is active but sitting at the lock screen
     * @return True if the device is in a locked state
     */
    protected boolean isKeyLocked() {
        KeyguardManager myKM = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
        boolean locked = myKM.inKeyguardRestrictedInputMode();
        return locked;
    }
}
