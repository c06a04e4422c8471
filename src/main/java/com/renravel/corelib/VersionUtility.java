/*
 * Keeps the version number of this run and of the run before it in the default shared preferences.
 * Either getter returns -1 when nothing has been stored yet.
 */
package com.renravel.corelib;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class VersionUtility {
	
	private static final String CURRENT_VER_PREF = "CurrentVersion"; //don't change these strings. Changing the strings will have the effect of wiping the
	private static final String PRIOR_VER_PREF = "PriorVersion";     //current version information.
	
	private Context mContext = null;
	
	public VersionUtility(Context context) {
		mContext = context;
	}
		
	public synchronized int getCurrentRunVersion() {
		return PreferenceManager.getDefaultSharedPreferences(mContext).getInt(CURRENT_VER_PREF, -1);
	}
	
	public synchronized int getPreviousRunVersion() {
		return PreferenceManager.getDefaultSharedPreferences(mContext).getInt(PRIOR_VER_PREF, -1);
	}
	
	/**
	 * Example: with 5 stored, calling with 6 stores prior 5 and current 6; calling with 6 again
	 * would set prior to 6 as well. commit writes both keys before returning.
	 */
	public synchronized void setCurrentRunVersion(int version) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
		int lastRunVer = prefs.getInt(CURRENT_VER_PREF, -1);
		SharedPreferences.Editor editor = prefs.edit();
		
		editor.putInt(PRIOR_VER_PREF, lastRunVer);
		editor.putInt(CURRENT_VER_PREF, version);
		
		editor.commit();
	}
}
