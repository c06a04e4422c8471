// Stand-in for the Firebase Cloud Messaging SDK (not served by Maven Central):
// FirebaseMessagingService. A plain Service; a run delivers a push message with deliver(), which does
// what the push service and the SDK do on a device.
package com.google.firebase.messaging;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.Process;
import android.os.SystemClock;

import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class FirebaseMessagingService extends Service {

    private static final AtomicInteger requestCodes = new AtomicInteger((int) SystemClock.elapsedRealtime());

    /** Called for each inbound message. Subclasses override it; this one does nothing. */
    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    /**
     * Hands an inbound message to the app as the SDK does: a message with a notification part that arrives
     * while the app's process is not in the foreground is shown in the tray by the SDK itself (a tap opens
     * the app's launcher activity with the message's data, "google.message_id", "google.sent_time", "from"
     * and "collapse_key" as extras); any other message goes to onMessageReceived.
     */
    public final void deliver(RemoteMessage message) {
        if (message.getNotification() == null || isAppInForeground()) {
            onMessageReceived(message);
            return;
        }
        Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
        launch.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        for (Map.Entry<String, String> entry : message.getData().entrySet()) {
            launch.putExtra(entry.getKey(), entry.getValue());
        }
        launch.putExtra("google.message_id", message.getMessageId());
        launch.putExtra("google.sent_time", message.getSentTime());
        launch.putExtra("from", message.getFrom());
        launch.putExtra("collapse_key", message.getCollapseKey());
        int requestCode = requestCodes.incrementAndGet();
        PendingIntent tap = PendingIntent.getActivity(this, requestCode, launch,
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
        Notification notification = new Notification.Builder(this)
                .setSmallIcon(getApplicationInfo().icon)
                .setContentTitle(message.getNotification().getTitle())
                .setContentText(message.getNotification().getBody())
                .setAutoCancel(true)
                .setContentIntent(tap)
                .build();
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        manager.notify("FCM-Notification:" + requestCode, 0, notification);
    }

    /** Whether this app's process is the foreground one, as the SDK asks the activity manager. */
    private boolean isAppInForeground() {
        ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        if (am.getRunningAppProcesses() != null) {
            for (ActivityManager.RunningAppProcessInfo process : am.getRunningAppProcesses()) {
                if (process.pid == Process.myPid()) {
                    return process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
                }
            }
        }
        return false;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
