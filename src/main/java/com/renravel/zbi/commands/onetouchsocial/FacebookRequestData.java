/*
 * Queues a REQUEST_DATA request with FacebookUtility on behalf of a web-player command. Validation
 * here is limited to requestId being non-null and the network being reachable; everything else in
 * params is forwarded unread together with the context.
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
 * Queues a Facebook request of data type.
 */
public class FacebookRequestData implements Executable {
    private static final String TAG = FacebookRequestData.class.getSimpleName();

    @Override
    public void execute(Map<String, Object> params, Context context) throws MissingArgumentException {
        // Validate parameters
        String requestId = (String) params.get("requestId");
        Log.d(TAG, "Recieved callback 'requestId': " + requestId);
        if (requestId == null) {
            // With no requestId there is no way to send a callback, so this is raised as an
            // exception.
            throw new MissingArgumentException("You must specify param: requestId");
        }

        // First check if network is available
        if (!NetworkUtility.isNetworkConnectionAvailable()) {
            Log.w(TAG, "Network not available");
            // Network loss is a client-visible error, not an exception: the client gets
            // NetworkNotAvailable for its requestId.
            ZBi.getInstance().sendClientErrorCallback(requestId, GenericError.NetworkNotAvailable);
            return;
        }

        // Take action
        FacebookUtility.getInstance().queueAction(params, context, FacebookUtility.RequestedMethod.REQUEST_DATA);
    }
}
