package com.renravel.zbim;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of the ActivityLifecycleCallbacks class that listen to any Activity lifecycle event in the Application
 * and performs custom business logic for legacy/ZBim Activities or subscribed Fragments that needs to pause ContentHub.
 *
 */
public class ActivityLifecycleCallbacks implements Application.ActivityLifecycleCallbacks {
    private final static Logger logger = LoggerFactory.getLogger(ActivityLifecycleCallbacks.class);

    /**
     * ZBimInternal class reference needed to perform actions on ContentManager API.
     */
    private ZBiMInternal mZBiMInternal;

    /**
     * Reference to keep track on the last Activity that is paused to perform the contentHubPauseTimers again as needed.
     */
    private Activity mLastActivityPaused;

    /**
     * Timer information created when the last Activity is paused to determine if the App is in background.
     */
    private Timer mActivityTransitionTimer;
    private TimerTask mActivityTransitionTimerTask;
    /**
     * Written only inside the runnable posted to the main looper. Because of that, it is read and
     * written on the same thread as the lifecycle callbacks.
     */
    private boolean mAppWasBackgrounded;

    /**
     * Interval used to check if the App entered background. After ActivityPaused, next Activity is expected to be
     * resumed within the TRANSITION_TIMER_INTERVAL if we are still in the foreground.
     */
    private static final int TRANSITION_TIMER_INTERVAL = 2 * 1000;


    public ActivityLifecycleCallbacks(ZBiMInternal zBiMInternal) {
        mZBiMInternal = zBiMInternal;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        // do nothing
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // do nothing
    }

    @Override
    public void onActivityResumed(Activity activity) {
        if(mAppWasBackgrounded) {
            logger.debug("App entered foreground.");
            mZBiMInternal.appEnteredForeground(activity);
            // No timer needs stopping here, because the background runnable already reset it
            // before setting the flag.
            mAppWasBackgrounded = false;
        }
        else {
            // Stop timer to monitor App was backgrounded.
            stopActivityTransitionTimer();

            // Resume media on currently active Activity.
            updatesContentHubTimersState(activity, false);
        }

        // App is still in foreground, so reset the mLastActivityPaused state.
        mLastActivityPaused = null;
    }

    /**
     * Pausing does not pause content hub timers directly. They are paused in
     * stopActivityTransitionTimer when another activity resumes within the interval.
     */
    @Override
    public void onActivityPaused(Activity activity) {
        // Remember the last Activity paused.
        mLastActivityPaused = activity;

        //Start timer to monitor App has been backgrounded.
        startActivityTransitionTimer();
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // do nothing
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        // do nothing
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // do nothing
    }

    /**
     * Starts a timer to detect if the applications is still in the foreground or it was pushed the background.
     * In order to identify if the app was backgrounded versus an Activity change, we start a timer when the last Activity
     * was paused. If an Activity gets resumed before the timer expires, we stop the timer and appEnteredForeground
     * wont be called.
     * If nothing gets resumed before the timer expire, appEnteredBackground is called.
     */
    public void startActivityTransitionTimer() {
        // A pause while a timer is still pending keeps the first timer, so the 2000 ms window
        // counts from the earliest unanswered pause.
        if(mActivityTransitionTimer == null) {
            this.mActivityTransitionTimer = new Timer();
            this.mActivityTransitionTimerTask = new TimerTask() {
                public void run() {
                    // TimerTask runs on the Timer's own thread; posting to the main looper keeps
                    // the flag and the ZBiMInternal callbacks on the lifecycle thread.
                    Handler mainHandler = new Handler(Looper.getMainLooper());
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            logger.debug("App entered background.");
                            mAppWasBackgrounded = true;
                            // Clearing the fields lets the next pause schedule a new timer, since
                            // a cancelled Timer cannot be reused.
                            resetTimer();
                            mZBiMInternal.appEnteredBackground(mLastActivityPaused);
                        }
                    });
                }
            };
            this.mActivityTransitionTimer.schedule(mActivityTransitionTimerTask, TRANSITION_TIMER_INTERVAL);
        }
    }

    /**
     * Stops the timer that detects if the applications is still in the foreground,
     * if a timer exist and has been triggered, the app has been backgrounded.
     **/
    public void stopActivityTransitionTimer() {
        // On the very first resume mLastActivityPaused is null, and both instanceof checks fail,
        // so nothing is paused.
        updatesContentHubTimersState(mLastActivityPaused, true); // when onActivityResumed is called, the Activity is still paused here.
        resetTimer();
    }

    /**
     * Cancels and clears the transition timer and its task.
     */
    protected void resetTimer() {
        // Both fields must end up null, because startActivityTransitionTimer only creates a timer
        // when mActivityTransitionTimer is null.
        if(mActivityTransitionTimerTask != null) {
            mActivityTransitionTimerTask.cancel();
            mActivityTransitionTimerTask = null;
        }
        if(mActivityTransitionTimer != null) {
            mActivityTransitionTimer.cancel();
            mActivityTransitionTimer = null;
        }
    }

    /**
     * updates the pause/resume state for HTML5 media in the specified activity.
     *
     * @param activity the activity you want to update
     * @param pause pause if true else resume
     */
    protected static void updatesContentHubTimersState(Activity activity, boolean pause) {
        // A null activity matches neither branch and is ignored.
        if(activity instanceof ContentHubActivity) {
            if(pause) {
                ((ContentHubActivity)activity).contentHubPauseTimers();
            }
            else {
                ((ContentHubActivity)activity).contentHubResumeTimers();
            }
        }
        else if (activity instanceof FragmentActivity && ((FragmentActivity) activity).getSupportFragmentManager().getFragments() != null) {
            // Null entries in the fragment list fail the instanceof check and are skipped.
            Iterator<Fragment> itor = ((FragmentActivity) activity).getSupportFragmentManager().getFragments().iterator();
            while(itor != null && itor.hasNext()) {
                Fragment fragment = itor.next();
                if(fragment instanceof ContentHubFragment) {
                    if(pause) {
                        ((ContentHubFragment)fragment).contentHubPauseTimers();
                    }
                    else {
                        ((ContentHubFragment)fragment).contentHubResumeTimers();
                    }

                    // Only the first ContentHubFragment found is paused or resumed; later ones are
                    // left as they are.
                    break;
                }
            }
        }
    }
}
