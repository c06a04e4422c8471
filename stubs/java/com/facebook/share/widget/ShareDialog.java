// Stand-in for the Facebook SDK (not served by Maven Central): ShareDialog. Without the SDK the
// link is handed to the Facebook app as a plain text share (ACTION_SEND); if the app is missing,
// the share is only logged.
package com.facebook.share.widget;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.util.Log;

import com.facebook.share.model.ShareLinkContent;

public class ShareDialog {

    private static final String TAG = "ShareDialog";
    private static final String FACEBOOK_PACKAGE = "com.facebook.katana";

    private ShareDialog() {
    }

    public static void show(Activity activity, ShareLinkContent content) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.setPackage(FACEBOOK_PACKAGE);
        if (content.getContentTitle() != null) {
            intent.putExtra(Intent.EXTRA_SUBJECT, content.getContentTitle());
        }
        if (content.getContentUrl() != null) {
            intent.putExtra(Intent.EXTRA_TEXT, content.getContentUrl().toString());
        }
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.d(TAG, "Facebook app not installed; link not shared: " + content.getContentUrl());
        }
    }
}
