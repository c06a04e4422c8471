/*
 * Forwards a request for the likes on an Open Graph object. After the requestId and connectivity
 * checks, args and the Context go to FacebookUtility's queue tagged RequestedMethod.REQUEST_LIKES.
 * Only the NetworkNotAvailable error is answered here, and the likes themselves come back through
 * FacebookUtility.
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
 * Requests all the Facebook likes for your OG object.
 */
public class FacebookRequestLikes implements Executable {

    private static final Logger logger = LoggerFactory.getLogger(FacebookRequestLikes.class);

    @Override
    public void execute(Map<String, Object> args, Context context) throws MissingArgumentException {
        final String requestId = (String) args.get("requestId");
        logger.debug("Received callback 'requestId': {}", requestId);
        // Throws rather than replying, since a callback cannot be sent without a requestId.
        if (requestId == null) {
            throw new MissingArgumentException("You must specify param: requestId");
        }
        if(!NetworkUtility.isNetworkConnectionAvailable()){
            logger.warn("Network not available");

            ZBi.getInstance().sendClientErrorCallback(requestId, GenericError.NetworkNotAvailable);
        } else {
            // The network check happens only once, before this call, so later connectivity changes
            // are not seen here.
            FacebookUtility.getInstance().queueAction(args, context, FacebookUtility.RequestedMethod.REQUEST_LIKES);
        }

    }
}
