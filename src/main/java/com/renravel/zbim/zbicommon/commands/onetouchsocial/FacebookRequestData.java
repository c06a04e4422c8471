/*
 * Forwards a request for an Open Graph object's data. It requires a requestId and a reported
 * network connection, then queues args and the Context on FacebookUtility with
 * RequestedMethod.REQUEST_DATA. The offline case replies NetworkNotAvailable directly, and this
 * class never sends the data itself.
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
 * Requests the data of your OG object.
 */
public class FacebookRequestData implements Executable {

    private static final Logger logger = LoggerFactory.getLogger(FacebookRequestData.class);

    @Override
    public void execute(Map<String, Object> args, Context context) throws MissingArgumentException {
        final String requestId = (String) args.get("requestId");
        logger.debug("Received callback 'requestId': {}", requestId);
        // The missing id is thrown to the caller, because no callback could carry the error.
        if (requestId == null) {
            throw new MissingArgumentException("You must specify param: requestId");
        }
        if(!NetworkUtility.isNetworkConnectionAvailable()){
            logger.warn("Network not available");

            ZBi.getInstance().sendClientErrorCallback(requestId, GenericError.NetworkNotAvailable);
        } else {
            // args goes on unchanged, requestId included, along with the Context given to execute.
            FacebookUtility.getInstance().queueAction(args, context, FacebookUtility.RequestedMethod.REQUEST_DATA);
        }

    }
}
