// Stand-in for the Firebase Instance ID SDK (not served by Maven Central):
// FirebaseInstanceIdService. A plain Service whose onTokenRefresh the host calls when the token
// changes.
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseInstanceIdService extends Service {

    /** Called when the instance id token changes. Subclasses override it; this one does nothing. */
    public void onTokenRefresh() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
