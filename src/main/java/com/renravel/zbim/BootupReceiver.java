package com.renravel.zbim;

import android.app.AlarmManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

/**
 * Class that would be listening for BOOT_COMPLETED intent
 * Its job will be to set NotificationManager anc other receiver when device reboot
 */
public class BootupReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(final Context context, Intent intent)
    {
        // AlarmManager alarms do not survive a reboot, so they are registered again here.
        if (intent.getAction().equals("android.intent.action.BOOT_COMPLETED"))
        {
            // The database is opened only when it is not already open.
            if (ZBiMInternal.getInstance(context).getContentManager().getDatabase() == null)
                ZBiMInternal.getInstance(context).getContentManager().openDB(context);

            // Binding the Notification manager and receiver
            NotifyManager mgr = ZBiMInternal.getInstance(context).getContentManager().getNotificationManager();
            mgr.setAlarms();

            //Binding the repeating db update receiver if already set
            long lNextAlarm = mgr.getNextScheduledDownloadAlarm();

            // 0 means no download alarm is scheduled, and nothing more is restored.
            if (lNextAlarm != 0)
            {
                SharedPreferences settings = context.getSharedPreferences("ZbiContentManagerSettings", Context.MODE_PRIVATE);
                // The interval is stored as a string. The default "0" skips rescheduling, and
                // non-numeric text makes Long.valueOf throw.
                String strTimeInterval = settings.getString("db_refresh_time_interval", "0");
                Long lTimeInterval = Long.valueOf(strTimeInterval);
                if (lTimeInterval != 0)
                {
                    boolean isTimeExpired;

                    // Only the repeating fields are set; the date fields keep the constructor's
                    // zeros.
                    AlarmItem alarm = new AlarmItem();
                    alarm.setRepeating(true);
                    alarm.setRepeatingMillis(lTimeInterval);

                    // Get the alarm manager
                    AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

                    if (System.currentTimeMillis() >= lNextAlarm)
                        isTimeExpired = true;
                    else
                        isTimeExpired = false;
                    mgr.setAlarm(alarm, alarmMgr, DatabaseDownloadReceiver.class, isTimeExpired);
                }
            }
        }
    }
}
