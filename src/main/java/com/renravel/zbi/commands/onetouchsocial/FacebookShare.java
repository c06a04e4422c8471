/*
 * Queues a SHARE request with FacebookUtility for a web-player command. It checks only for a
 * requestId and a working network connection, then passes the params map and context on without
 * reading any other key.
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
 * Queues a Facebook share request.
 */
public class FacebookShare implements Executable {
    private static final String TAG = FacebookShare.class.getSimpleName();

    @Override
    public void execute(Map<String, Object> params, Context context) throws MissingArgumentException {
        // Validate parameters
        String requestId = (String) params.get("requestId");
        Log.d(TAG, "Recieved callback 'requestId': " + requestId);
        if (requestId == null) {
            // This is raised as an exception because the callback channel needs a requestId to
            // reply on.
            throw new MissingArgumentException("You must specify param: requestId");
        }

        // First check if network is available
        if (!NetworkUtility.isNetworkConnectionAvailable()) {
            Log.w(TAG, "Network not available");
            ZBi.getInstance().sendClientErrorCallback(requestId, GenericError.NetworkNotAvailable);
            // Stops before queueing, so no share request is created while offline.
            return;
        }

        // Take action
        FacebookUtility.getInstance().queueAction(params, context, FacebookUtility.RequestedMethod.SHARE);
    }
}
