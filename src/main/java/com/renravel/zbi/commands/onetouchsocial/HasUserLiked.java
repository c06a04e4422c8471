/*
 * Queues a HAS_LIKED check with FacebookUtility for a web-player command. execute requires a
 * non-null requestId and an available network, then forwards the params map and context unchanged;
 * no key naming the liked object is read in this class.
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
 * Checks to see if the user has liked given object on Facebook
 */
public class HasUserLiked implements Executable {
    private static final String TAG = HasUserLiked.class.getSimpleName();

    @Override
    public void execute(Map<String, Object> params, Context context) throws MissingArgumentException {
        // Validate parameters
        String requestId = (String) params.get("requestId");
        Log.d(TAG, "Recieved callback 'requestId': " + requestId);
        if (requestId == null) {
            // Only null triggers this, so an empty requestId passes through.
            throw new MissingArgumentException("You must specify param: requestId");
        }

        // First check if network is available
        if (!NetworkUtility.isNetworkConnectionAvailable()) {
            Log.w(TAG, "Network not available");
            // The client gets NetworkNotAvailable under its own requestId, and the check is never
            // queued.
            ZBi.getInstance().sendClientErrorCallback(requestId, GenericError.NetworkNotAvailable);
            return;
        }

        // Take action
        FacebookUtility.getInstance().queueAction(params, context, FacebookUtility.RequestedMethod.HAS_LIKED);
    }
}
