// Stand-in for the Firebase Cloud Messaging SDK (not served by Maven Central):
// FirebaseMessagingService. A plain Service; whoever delivers a push message calls
// onMessageReceived on it.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    /** Called for each inbound message. Subclasses override it; this one does nothing. */
    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
