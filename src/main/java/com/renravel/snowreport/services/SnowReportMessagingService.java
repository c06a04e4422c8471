package com.renravel.snowreport.services;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.renravel.corelib.RenravelActivityBase;
import com.renravel.corelib.RenravelApplicationBase;
import com.renravel.snowreport.MainActivity;
import com.renravel.snowreport.R;
import com.renravel.snowreport.ResortDetailsActivity;

/**
 * Class handling inbound messages from FCM.
 *
 */
public class SnowReportMessagingService extends FirebaseMessagingService {

    private static final String TAG = SnowReportMessagingService.class.getSimpleName();

    /**
     * Message handler.
     *
     * @param remoteMessage - message that was received.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        //call super
        super.onMessageReceived(remoteMessage);
        Log.d(TAG, "onMessageReceived");
        handleForegroundNotification(remoteMessage);
    }

    /**
     * Handles the foreground notification display.
     *
     * @param message - remote push message that was received.
     */
    private void handleForegroundNotification(RemoteMessage message) {
        // A data-only message carries no notification payload to display.
        if (message.getNotification() == null) {
            return;
        }
        RenravelActivityBase foregroundActivity = RenravelApplicationBase.getCurrentActivity();
        // The resort opens from its details screen, or from the main screen (through onNewIntent).
        Intent launchIntent = new Intent(this, foregroundActivity instanceof ResortDetailsActivity ? ResortDetailsActivity.class : MainActivity.class);
        // If this activity class is already in the task, the activities above it are closed
        // instead of a new copy being stacked on top.
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        Intent stackMessageIntent = new Intent(foregroundActivity.ACTION_LOCAL_BROADCAST);

        Bundle notificationParams = new Bundle();
        notificationParams.putString("BUNDLE_PARAM_FCM_PUSH_TITLE", message.getNotification().getTitle());
        notificationParams.putString("BUNDLE_PARAM_FCM_PUSH_BODY", message.getNotification().getBody());
        notificationParams.putString("BUNDLE_PARAM_FCM_PUSH_EXTRA", message.getData().get("extra"));
        notificationParams.putLong("BUNDLE_PARAM_FCM_PUSH_SENT_TIME", message.getSentTime());
        notificationParams.putString("BUNDLE_PARAM_FCM_PUSH_COLLAPSE_KEY", message.getCollapseKey());
        notificationParams.putString("BUNDLE_PARAM_FCM_PUSH_ID", message.getMessageId());
        notificationParams.putString("BUNDLE_PARAM_FCM_PUSH_FROM", message.getFrom());
        notificationParams.putInt("BUNDLE_PARAM_NOTIFICATION_ICON_ID", R.drawable.app_icon);

        // Both intents get the same push data, so the positive path and the negative broadcast see
        // identical extras.
        launchIntent.putExtras(notificationParams);
        stackMessageIntent.putExtras(notificationParams);

        // The launch intent travels inside the broadcast, so the negative-button path still holds
        // what the positive button would open.
        stackMessageIntent.putExtra("BUNDLE_PARAM_LAUNCHING_INTENT", launchIntent);
        stackMessageIntent.putExtra("BUNDLE_PARAM_NOTIFICATION_ACTION_REPOST", true);


        Bundle alertsParams = new Bundle();
        alertsParams.putString("PARAM_TITLE_STRING", message.getNotification().getTitle());
        alertsParams.putString("PARAM_MSG_STRING", message.getNotification().getBody());
        alertsParams.putInt("PARAM_POSITIVE_BTN_ID", R.string.view);
        alertsParams.putInt("PARAM_NEGATIVE_BTN_ID", R.string.later);
        alertsParams.putParcelable("PARAM_INTENT_ON_POSITIVE", launchIntent);
        alertsParams.putParcelable("PARAM_INTENT_ON_NEGATIVE", stackMessageIntent);
        // The resort id from "extra" becomes the notification id, so a later push for the same
        // resort replaces its tray entry rather than adding one. A message without one gets id 0.
        final int resortId = Integer.parseInt(notificationParams.getString("BUNDLE_PARAM_FCM_PUSH_EXTRA", "0"));
        // A system notification is posted only when showRenravelAlertDialog returns false; otherwise
        // the dialog handles the message.
        if (!foregroundActivity.showRenravelAlertDialog(alertsParams)) {
            // no alert dialog being displayed -- send a notification
            PendingIntent pendingIntent = PendingIntent.getActivity(this, resortId, launchIntent, PendingIntent.FLAG_ONE_SHOT);
            Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                    .setSmallIcon(R.drawable.app_icon)
                    .setContentTitle(message.getNotification().getTitle())
                    .setContentText(message.getNotification().getBody())
                    .setAutoCancel(true)
                    .setSound(soundUri)
                    .setContentIntent(pendingIntent);
            final NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            //already notified: use resortId as a key
            //If Notification already notified (e.g. notification existed in system tray), then cancel the notification
            notificationManager.cancel(resortId);
            notificationManager.notify(resortId, notificationBuilder.build());
        }
    }
}
