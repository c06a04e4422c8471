package com.renravel.zbim;

import android.app.AlarmManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class DatabaseDownloadReceiver extends BroadcastReceiver {
	
	/**
	 * Set through setZBiM; broadcasts received before that are ignored.
	 */
	public static ZBiMInternal mZBiMInternal;
	
	public static void setZBiM(ZBiMInternal zbimInternal){
		mZBiMInternal = zbimInternal;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		
		// BroadcastReceiver is capable of calling this code 
		// before setZBiM is called.
		if(mZBiMInternal != null){
			// Fetches the signed metadata first; the DB itself is downloaded only when it changed.
			mZBiMInternal.getContentManager().refreshContentDBConfiguration(context);
	        
	        // The interval is in milliseconds. A missing extra reads as 0, which means no re-arm;
	        // otherwise a repeating alarm is set that targets this receiver again.
	        long lTimeInterval = intent.getExtras().getLong("db_refresh_time_interval");
	        if(lTimeInterval != 0){
	        	AlarmItem alarm = new AlarmItem();
	        	alarm.setRepeating(true);
	        	alarm.setRepeatingMillis(lTimeInterval);
	        	
	        	AlarmManager alarmMgr = (AlarmManager)mZBiMInternal.getContext().getSystemService(Context.ALARM_SERVICE);
	        	mZBiMInternal.getContentManager().getNotificationManager().setAlarm(alarm, alarmMgr, DatabaseDownloadReceiver.class);
	        }
		}
	}
}
