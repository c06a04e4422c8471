package com.renravel.widgets;

import android.content.Context;
import android.os.PowerManager;
import android.util.Log;

/**
 * Process-wide holder of one partial wake lock. The lock is acquired by getInstance(Context) when it
 * is not held. It is released when either the user count or the client count drops back to zero.
 */
public class WakeLockManager {
	private static WakeLockManager sInstance = null;
	private static final String TAG = "WakeLockManager";	
	private int mCount = 0;
	private Context mContext = null;
	PowerManager.WakeLock mWl = null;
	private int mClientCount = 0;
	
	// Private constructor to prevent instantiation
	private WakeLockManager(Context context) {
		mContext = context;
		// mContext must be assigned before this call because createWakeLock reads it.
		mWl = createWakeLock();
	}
	
	/**
	 * Retrieve the WakeLockManager singleton.
	 * 
	 * @param context Calling element's Context
	 * @return Singleton instance to the WakeLockManager
	 */
	public static WakeLockManager getInstance(Context context) {
		// Only the first call creates the instance; later calls ignore their context. Each call
		// takes the lock if it is not held.
		setup(context);
		return sInstance;
	}
	
	/**
	 * Retrieve the WakeLockManager singleton.  
	 * 
	 * NOTE:  This method will only work once an instance has 
	 * already been obtained via a call to @getInstance(Context context).  
	 * 
	 * @return Singleton instance to the WakeLockManager
	 */
	public static WakeLockManager getInstance() {
		if (!isSetup()) {
			throw new RuntimeException("Context was not first set by call to getInstance(Context)");
		}
		return sInstance;
	}	

	/**
	 * Returns true whenever the WakeLockManager is setup, 
	 * else returns false
	 * 
	 * @return True for "in use" or False for "not in use"
	 */
	public static boolean isSetup() {
		return sInstance != null;
	}
	
	/**
	 * Register a user of the WakeLockManager.
	 * A counter is bumped with each registration, so only
	 * when the count returns to zero will a call to @unregister()
	 * actually release the wakelock.
	 * 
	 * @return Incremented counter of registered users 
	 */
	public synchronized int register() {
		mCount++;
		Log.w(TAG,"register: mCount = " + mCount);
		return mCount;
	}
	
	/**
	 * Unregister the use of the WakeLockManager, thereby releasing
	 * the wakelock held by the PowerManager within the singleton if
	 * and only if all other registered users of the WakeLockManager
	 * has unregistered (current count equal to zero).
	 * 
	 * @return Decremented counter of registered users
	 */
	public synchronized int unregister() {
		// Unregistering at zero does nothing, so the count never goes negative and an extra call
		// does not release again.
		if (mCount == 0) {
			return mCount;
		} else {
			mCount--;
			Log.w(TAG,"unregister: mCount = " + mCount);
			if (mCount == 0) {
				releaseLock();
				return mCount;
			} else {
				return mCount;
			}
		}
	}
	
	/**
	 * @return The current count value for the WakeLockManager 
	 */
	public synchronized int getCount() {
		return mCount;
	}
	
	/**
	 * Register an "outside" or external client with the WakeLockManager.
	 * 
	 * @return The incremented count of registered clients 
	 */
	public int registerClient() {
		mClientCount++;
		Log.w(TAG,"registerClient: mClientCount = " + mClientCount);
		return mClientCount;
	}
	
	/**
	 * Unregister an external client with the WakeLockManager.
	 * When the last client unregisters, the user count is reset
	 * and the wakelock is released.
	 * 
	 * @return The decremented count of registered clients 
	 */
	public int unregisterClient() {
		if (mClientCount == 0) {
			return mClientCount;
		} else {
			mClientCount--;
			Log.w(TAG,"unregisterClient: mClientCount = " + mClientCount);
			if (mClientCount == 0) {
				// The last external client also clears the user count, so the lock is released
				// even while users are still registered.
				mCount = 0;
				releaseLock();
				return mClientCount;
			} else {
				return mClientCount;
			}
		}
	}
	
	/**
	 * Create a new WakeLock object to manage the lock on the device.
	 * 
	 * @return A new and unused WakeLock object
	 */
	private PowerManager.WakeLock createWakeLock() {
		Log.w(TAG, "createWakeLock");
	    PowerManager pm = (PowerManager)mContext.getSystemService(Context.POWER_SERVICE);
	    // A partial lock keeps the CPU running while the screen may turn off.
	    return pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
	}
	
	/**
	 * Set up a singleton instance of the WakeLockManager with the
	 * current execution context and acquire the wakelock.
	 * 
	 * @param context Calling element's Context
	 */
    private static void setup(Context context) {
        if (sInstance == null) {
        	sInstance = new WakeLockManager(context);
        }
        // Taken again for a later broadcast after the last user released it.
        if (!sInstance.mWl.isHeld()) {
        	sInstance.acquireLock();
        }
    }
    
    /**
     * Acquire the partial wakelock so the app can keep
     * operating behind the scenes.
     */
    private void acquireLock() {
    	Log.w(TAG,"acquireLock");
    	mWl.acquire();
    }
    
    /**
     * Release the wakelock if it is currently held.
     */
    private void releaseLock() {
    	Log.w(TAG,"releaseLock");
    	// The isHeld check makes a repeated release harmless. Releasing a lock that is not held
    	// would throw.
    	if (mWl.isHeld()) {
	    	mWl.release();
    	}
    }
}
