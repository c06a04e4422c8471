/*
 * Hands a web-player command to FacebookUtility as a REQUEST_COMMENTS request. execute only makes
 * sure a requestId exists and that a network connection is available, then queues the untouched
 * params map with the context.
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
 * Requests comments for a given object identifier.
 */
public class FacebookRequestComments implements Executable {
    private static final String TAG = FacebookRequestComments.class.getSimpleName();

    @Override
    public void execute(Map<String, Object> params, Context context) throws MissingArgumentException {
        // Validate parameters
        String requestId = (String) params.get("requestId");
        Log.d(TAG, "Recieved callback 'requestId': " + requestId);
        if (requestId == null) {
            // This is thrown before any network check, so a call without a requestId fails the
            // same way online or offline.
            throw new MissingArgumentException("You must specify param: requestId");
        }

        // First check if network is available
        if (!NetworkUtility.isNetworkConnectionAvailable()) {
            Log.w(TAG, "Network not available");
            // The error is reported under the same requestId the client sent, then the command
            // stops without queueing.
            ZBi.getInstance().sendClientErrorCallback(requestId, GenericError.NetworkNotAvailable);
            return;
        }

        FacebookUtility.getInstance().queueAction(params, context, FacebookUtility.RequestedMethod.REQUEST_COMMENTS);
    }
}
