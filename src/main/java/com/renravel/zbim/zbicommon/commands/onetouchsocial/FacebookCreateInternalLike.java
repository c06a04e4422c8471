/*
 * Forwards a command that likes the app's own Open Graph object. It checks requestId and
 * connectivity in that order and then queues args and the Context on FacebookUtility as
 * RequestedMethod.INTERNAL_LIKE. An offline device gets NetworkNotAvailable immediately, and all
 * other replies come from outside this class.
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
 * Creates a Facebook like for your OG object.
 */
public class FacebookCreateInternalLike implements Executable {

    private static final Logger logger = LoggerFactory.getLogger(FacebookCreateInternalLike.class);

    @Override
    public void execute(Map<String, Object> args, Context context) throws MissingArgumentException {
        final String requestId = (String) args.get("requestId");
        logger.debug("Received callback 'requestId': {}", requestId);
        // Thrown instead of sending a callback, because a reply needs a requestId to be matched
        // to.
        if (requestId == null) {
            throw new MissingArgumentException("You must specify param: requestId");
        }
        if(!NetworkUtility.isNetworkConnectionAvailable()){
            logger.warn("Network not available");

            ZBi.getInstance().sendClientErrorCallback(requestId, GenericError.NetworkNotAvailable);
        } else {
            // Connectivity is tested once, before queueing, so a connection lost after this point
            // is not seen by this method.
            FacebookUtility.getInstance().queueAction(args, context, FacebookUtility.RequestedMethod.INTERNAL_LIKE);
        }

    }
}
