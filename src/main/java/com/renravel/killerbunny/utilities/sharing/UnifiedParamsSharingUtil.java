/*
 * Lets callers share one SharingParams object instead of separate email, Twitter and Facebook
 * strings, using the inherited SharingUtil flow.
 */
package com.renravel.killerbunny.utilities.sharing;

import android.app.Activity;

import com.renravel.corelib.SharingUtil;

public class UnifiedParamsSharingUtil
    extends SharingUtil {

    public UnifiedParamsSharingUtil(Activity parentActivity, String sectionKey) {
        super(parentActivity, sectionKey);
    }

    public void onShare(SharingParams sharingParams) {
        // The fields are passed by position, so their order must match the parent overload; the
        // sixth argument is always null.
        onShare(sharingParams.email_subject,
                sharingParams.url,
                sharingParams.email_message,
                sharingParams.twitter_message,
                sharingParams.facebook_message,
                null,
                sharingParams.facebook_image);
    }
}
