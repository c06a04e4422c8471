/*
 * Shares a photo to Facebook by queueing a SHARE_PHOTO request with FacebookUtility. Before
 * queueing, execute requires a requestId, which throws when absent, and non-empty url, photo_name
 * and group values, with url also passing ParamUtility.isValidUrl. The first failed check sends an
 * IncorrectParams callback and returns. The network check comes after all of these, so bad
 * parameters are reported even offline.
 */
package com.renravel.zbi.commands.onetouchsocial;

import android.content.Context;
import android.util.Log;

import com.renravel.zbi.ZBi;
import com.renravel.zbi.commands.errors.GenericError;
import com.renravel.zbi.utilities.FacebookUtility;
import com.renravel.zbi.utilities.NetworkUtility;
import com.renravel.zbi.utilities.ParamUtility;
import com.renravel.zbi.webplayer.command.MissingArgumentException;
import com.renravel.zbi.webplayer.command.interfaces.Executable;

import java.util.Map;

/**
 * Shares a photo to Facebook
 */
public class SharePhoto implements Executable {
    private static final String TAG = SharePhoto.class.getSimpleName();

    private static final String FACEBOOK_PACKAGE = "com.facebook.katana";
    private static final String FACEBOOK_TITLE = "%s from %s";

    @Override
    public void execute(Map<String, Object> params, Context context) throws MissingArgumentException {
        // Validate parameters
        String requestId = (String) params.get("requestId");
        Log.d(TAG, "Recieved callback 'requestId': " + requestId);
        if (requestId == null) {
            throw new MissingArgumentException("You must specify param: requestId");
        }

        String url = (String) params.get("url");
        // The null and length checks come first, so isValidUrl is never called with null or an
        // empty string.
        if(url == null || url.length() < 1 || !ParamUtility.isValidUrl(url)) {
            Log.w(TAG, "Recieved param 'url': null");
            ZBi.getInstance().sendClientErrorCallback(requestId, GenericError.IncorrectParams);
            return;
        }

        String photoName = (String) params.get("photo_name");
        if(photoName == null || photoName.length() < 1) {
            Log.w(TAG, "Recieved param 'photo_name': null");
            ZBi.getInstance().sendClientErrorCallback(requestId, GenericError.IncorrectParams);
            return;
        }

        // The checks stop at the first failure, so a call missing both photo_name and group gets
        // one IncorrectParams callback, not two.
        String group = (String) params.get("group");
        if(group == null || group.length() < 1) {
            Log.w(TAG, "Recieved param 'group': null");
            ZBi.getInstance().sendClientErrorCallback(requestId, GenericError.IncorrectParams);
            return;
        }

        // First check if network is available
        if (!NetworkUtility.isNetworkConnectionAvailable()) {
            Log.w(TAG, "Network not available");
            // This is only reached with all three values valid; the params map, not the local
            // copies, is what gets queued.
            ZBi.getInstance().sendClientErrorCallback(requestId, GenericError.NetworkNotAvailable);
            return;
        }

        // Take action
        FacebookUtility.getInstance().queueAction(params, context, FacebookUtility.RequestedMethod.SHARE_PHOTO);
    }
}
