/*
 * Queues an INTERNAL_LIKE request with FacebookUtility for a web-player command. The only checks
 * are that a requestId is present and the network is available; after that the params map and
 * context go to queueAction unchanged.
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
 * Queues an internal like request.
 */
public class FacebookCreateInternalLike implements Executable {
    private static final String TAG = FacebookCreateInternalLike.class.getSimpleName();

    @Override
    public void execute(Map<String, Object> params, Context context) throws MissingArgumentException {
        // Validate parameters
        String requestId = (String) params.get("requestId");
        Log.d(TAG, "Recieved callback 'requestId': " + requestId);
        if (requestId == null) {
            // A missing requestId is the one case that throws; the network failure below is
            // reported through a callback instead.
            throw new MissingArgumentException("You must specify param: requestId");
        }

        // First check if network is available
        if (!NetworkUtility.isNetworkConnectionAvailable()) {
            Log.w(TAG, "Network not available");
            ZBi.getInstance().sendClientErrorCallback(requestId, GenericError.NetworkNotAvailable);
            return;
        }

        // Returns once the request is queued, and this method sends no success callback itself.
        FacebookUtility.getInstance().queueAction(params, context, FacebookUtility.RequestedMethod.INTERNAL_LIKE);
    }
}
