/*
 * Forwards a check of whether the Facebook user has liked an Open Graph object. After the
 * requestId and connectivity checks, it queues args and the Context on FacebookUtility as
 * RequestedMethod.HAS_LIKED. Offline devices get NetworkNotAvailable directly, and the liked or
 * not-liked answer is sent by FacebookUtility, not by this class.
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
 * Checks if the Facebook user has liked an OG object.
 */
public class HasUserLiked implements Executable {

    private static final Logger logger = LoggerFactory.getLogger(HasUserLiked.class);

    @Override
    public void execute(Map<String, Object> args, Context context) throws MissingArgumentException {
        final String requestId = (String) args.get("requestId");
        logger.debug("Received callback 'requestId': {}", requestId);
        // The error is thrown because, without a requestId, no callback can report it.
        if (requestId == null) {
            throw new MissingArgumentException("You must specify param: requestId");
        }
        if(!NetworkUtility.isNetworkConnectionAvailable()){
            logger.warn("Network not available");

            ZBi.getInstance().sendClientErrorCallback(requestId, GenericError.NetworkNotAvailable);
        } else {
            // No field other than requestId is checked here; the object to test travels inside
            // args unchanged.
            FacebookUtility.getInstance().queueAction(args, context, FacebookUtility.RequestedMethod.HAS_LIKED);
        }

    }
}
