/*
 * Forwards a request for the comments on an Open Graph object. When requestId is present and the
 * network is available, args and the Context are queued on the FacebookUtility singleton as
 * RequestedMethod.REQUEST_COMMENTS. Otherwise it answers NetworkNotAvailable, and any comment data
 * is returned later by FacebookUtility, not here.
 */
package com.renravel.zbim.zbicommon.commands.onetouchsocial;

import android.content.Context;

import com.renravel.zbim.zbicommon.ZBi;
import com.renravel.zbim.zbicommon.commands.errors.GenericError;
import com.renravel.zbim.zbicommon.utilities.FacebookUtility;
import com.renravel.zbim.zbicommon.utilities.NetworkUtility;
import com.renravel.zbim.zbicommon.webplayer.command.MissingArgumentException;
import com.renravel.zbim.zbicommon.webplayer.command.interfaces.Executable;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Requests all the comments for your OG object.
 */
public class FacebookRequestComments implements Executable {

    private static final Logger logger = LoggerFactory.getLogger(FacebookRequestComments.class);

    @Override
    public void execute(Map<String, Object> args, Context context) throws MissingArgumentException {
        final String requestId = (String) args.get("requestId");
        logger.debug("Received callback 'requestId': {}", requestId);
        // Without a requestId the failure cannot be reported as a callback, so it surfaces as an
        // exception.
        if (requestId == null) {
            throw new MissingArgumentException("You must specify param: requestId");
        }
        if(!NetworkUtility.isNetworkConnectionAvailable()){
            logger.warn("Network not available");

            ZBi.getInstance().sendClientErrorCallback(requestId, GenericError.NetworkNotAvailable);
        } else {
            // No parameter other than requestId is read here, so checking the rest of args is left
            // to the queued work.
            FacebookUtility.getInstance().queueAction(args, context, FacebookUtility.RequestedMethod.REQUEST_COMMENTS);
        }

    }
}
