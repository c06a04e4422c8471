/*
 * Queues a Facebook COMMENT request for a web-player command. Apart from requiring a requestId and
 * a live network connection, it reads nothing from params and passes the whole map, plus the
 * context, to FacebookUtility.queueAction.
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
 * Posts a comment on a given object identifier.
 */
public class FacebookCreateComment implements Executable {
    private static final String TAG = FacebookCreateComment.class.getSimpleName();

    @Override
    public void execute(Map<String, Object> params, Context context) throws MissingArgumentException {
        // Validate parameters
        String requestId = (String) params.get("requestId");
        Log.d(TAG, "Recieved callback 'requestId': " + requestId);
        if (requestId == null) {
            throw new MissingArgumentException("You must specify param: requestId");
        }

        // First check if network is available
        if (!NetworkUtility.isNetworkConnectionAvailable()) {
            Log.w(TAG, "Network not available");
            ZBi.getInstance().sendClientErrorCallback(requestId, GenericError.NetworkNotAvailable);
            // Offline calls are answered with NetworkNotAvailable at once and never reach the
            // queue.
            return;
        }

        // Any comment-specific keys in params travel along unread, since this class does not check
        // them.
        FacebookUtility.getInstance().queueAction(params, context, FacebookUtility.RequestedMethod.COMMENT);
    }
}
