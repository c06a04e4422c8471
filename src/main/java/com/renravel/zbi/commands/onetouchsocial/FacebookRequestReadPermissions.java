/*
 * Passes a web-player command to FacebookUtility as a REQUEST_READ_PERMISSIONS request. The one
 * parameter checked is requestId, and the network must be available; the params map and context
 * are then queued as received.
 */
package com.renravel.zbi.commands.onetouchsocial;

import android.content.Context;
import android.util.Log;

import com.renravel.zbi.ZBi;
import com.renravel.zbi.commands.errors.GenericError;
import com.renravel.zbi.utilities.FacebookUtility;
import com.renravel.zbi.utilities.NetworkUtility;
import com.renravel.zbi.webplayer.command.MissingArgumentException;
import com.renravel.zbi.webplayer.command.interfaces.Executable;

import java.util.Map;

/**
 * Requests Facebook read permissions.
 */
public class FacebookRequestReadPermissions implements Executable {
    private static final String TAG = FacebookRequestReadPermissions.class.getSimpleName();

    @Override
    public void execute(Map<String, Object> params, Context context) throws MissingArgumentException {
        // Validate parameters
        String requestId = (String) params.get("requestId");
        Log.d(TAG, "Recieved callback 'requestId': " + requestId);
        if (requestId == null) {
            // A null requestId throws MissingArgumentException, but an empty string is not
            // rejected here, since only null is tested.
            throw new MissingArgumentException("You must specify param: requestId");
        }

        // First check if network is available
        if (!NetworkUtility.isNetworkConnectionAvailable()) {
            Log.w(TAG, "Network not available");
            ZBi.getInstance().sendClientErrorCallback(requestId, GenericError.NetworkNotAvailable);
            // Returning here means nothing is queued, so the error callback is the only reply this
            // command sends.
            return;
        }

        // Take action
        FacebookUtility.getInstance().queueAction(params, context, FacebookUtility.RequestedMethod.REQUEST_READ_PERMISSIONS);
    }
}
