/*
 * Turns a fired alarm broadcast into a posted notification: it reads the title, body, URI and ID
 * extras, copies all extras into an intent for NotifyReceiveActivity, and posts a notification
 * with the app's own icon that opens that activity when tapped.
 */
package com.renravel.zbim;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;

import com.renravel.zbi.activities.NotifyReceiveActivity;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * this class needs to be registered in the androidmanifest.xml as receiver
 * this performs task on the notification coming in
 */
public class AlarmReceiver extends BroadcastReceiver {
    private final static Logger logger = LoggerFactory.getLogger(AlarmReceiver.class);


    @Override
    public void onReceive(Context context, Intent intent) {
        Notification notification;

        //build the content in the intent
        Bundle intentExtras = intent.getExtras();

        // The extras bundle must be present; getInt returns 0 when extra_id is missing, so such
        // alarms all share ID 0.
        String strTitle = intentExtras.getString("extra_title");
        String strBody = intentExtras.getString("extra_body");
        String strURI = intentExtras.getString("extra_uri");
        Integer iID = intentExtras.getInt("extra_id");

        logger.debug("uri: {}", strURI);
        Intent notifIntent = new Intent(context, NotifyReceiveActivity.class);
        notifIntent.putExtras(intentExtras);
        //needed because the activity is started from outside an Activity context
        notifIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The ID serves as request code so alarms with different IDs get separate pending intents,
        // and FLAG_ONE_SHOT lets each be sent only once.
        PendingIntent pendIntent = PendingIntent.getActivity(context, iID, notifIntent, PendingIntent.FLAG_ONE_SHOT);


        //now build the notification itself

        try {
            String packageName = context.getPackageName();
            PackageInfo packageInfo = context.getApplicationContext().getPackageManager().getPackageInfo(packageName, 0);
            int iconid = packageInfo.applicationInfo.icon;

            NotificationCompat.Builder notifBuilder = new NotificationCompat.Builder(context);
            notifBuilder.setContentIntent(pendIntent);
            notifBuilder.setSmallIcon(iconid);
            notifBuilder.setAutoCancel(true);

            notifBuilder.setContentTitle(strTitle);
            notifBuilder.setContentText(strBody);

            notification = notifBuilder.build();
            // Adds the default sound, vibration and lights on top of what the builder set.
            notification.defaults |= Notification.DEFAULT_ALL;

            NotificationManagerCompat notificationMgr = NotificationManagerCompat.from(context);
            // Posting with an ID that is already shown replaces that notification instead of
            // adding another.
            notificationMgr.notify(iID, notification);

            logger.debug("created notification with ID: " + iID);
        } catch (PackageManager.NameNotFoundException ne) {
            // Without the package info no icon is known, so no notification is posted.
            logger.warn("critical notification failure: unable to read the package name !!");
        }
    }
}
