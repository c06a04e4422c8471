/*
 * Copies a push notification payload into a new Bundle and adds library-specific keys next to the
 * raw keys, so later code can read the fields under one set of names. The input Bundle is only
 * read, and a fresh Bundle is returned on every call.
 */
package com.renravel.notification;

import android.os.Bundle;

public class NotificationUtils {

    /**
     * normalizeNotifications fills only the extra, sent time, message id, collapse key and from
     * keys. The launching intent, title, body, repost and icon keys are not written by it.
     */
    public final static String BUNDLE_PARAM_LAUNCHING_INTENT = "BUNDLE_PARAM_LAUNCHING_INTENT";

    public final static String BUNDLE_PARAM_FCM_PUSH_EXTRA = "BUNDLE_PARAM_FCM_PUSH_EXTRA";
    public final static String BUNDLE_PARAM_FCM_PUSH_TITLE = "BUNDLE_PARAM_FCM_PUSH_TITLE";
    public final static String BUNDLE_PARAM_FCM_PUSH_BODY = "BUNDLE_PARAM_FCM_PUSH_BODY";
    public final static String BUNDLE_PARAM_FCM_PUSH_SENT_TIME = "BUNDLE_PARAM_FCM_PUSH_SENT_TIME";
    public final static String BUNDLE_PARAM_FCM_PUSH_ID = "BUNDLE_PARAM_FCM_PUSH_ID";
    public final static String BUNDLE_PARAM_FCM_PUSH_COLLAPSE_KEY = "BUNDLE_PARAM_FCM_PUSH_COLLAPSE_KEY";
    public final static String BUNDLE_PARAM_FCM_PUSH_FROM = "BUNDLE_PARAM_FCM_PUSH_FROM";

    public final static String BUNDLE_PARAM_NOTIFICATION_ACTION_REPOST = "BUNDLE_PARAM_NOTIFICATION_ACTION_REPOST";
    public final static String BUNDLE_PARAM_NOTIFICATION_ICON_ID = "BUNDLE_PARAM_NOTIFICATION_ICON_ID";

    /**
     * Normalize notification params to the set of keys that the KB library knows how to parse
     * @param payload bundle received through notification params
     * @return normalized bundle
     */
    public static Bundle normalizeNotifications(Bundle payload) {
        // A null payload still yields a new, empty Bundle, so callers never receive null.
        Bundle normalizedBundle = new Bundle();
        if (payload != null) {
            // All original keys are copied first and kept. The normalized copies are added
            // alongside them, so both the raw and the library names are present.
            normalizedBundle.putAll(payload);

            if (payload.containsKey("extra")) {
                normalizedBundle.putString(NotificationUtils.BUNDLE_PARAM_FCM_PUSH_EXTRA,
                        payload.getString("extra"));
            }
            if (payload.containsKey("google.sent_time")) {
                // The sent time is read with getLong, so a value stored under this key as another
                // type comes back as the default 0.
                normalizedBundle.putLong(NotificationUtils.BUNDLE_PARAM_FCM_PUSH_SENT_TIME,
                        payload.getLong("google.sent_time"));
            }
            if (payload.containsKey("google.message_id")) {
                normalizedBundle.putString(NotificationUtils.BUNDLE_PARAM_FCM_PUSH_ID,
                        payload.getString("google.message_id"));
            }
            if (payload.containsKey("collapse_key")) {
                normalizedBundle.putString(NotificationUtils.BUNDLE_PARAM_FCM_PUSH_COLLAPSE_KEY,
                        payload.getString("collapse_key"));
            }
            if (payload.containsKey("from")) {
                normalizedBundle.putString(NotificationUtils.BUNDLE_PARAM_FCM_PUSH_FROM,
                        payload.getString("from"));
            }
        }
        return normalizedBundle;
    }
}
