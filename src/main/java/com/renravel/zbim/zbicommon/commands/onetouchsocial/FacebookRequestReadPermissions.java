/*
 * Forwards a request for Facebook read permissions. It needs a requestId and a reported network
 * connection, and then queues args and the Context on FacebookUtility as
 * RequestedMethod.REQUEST_READ_PERMISSIONS. Without a network it answers NetworkNotAvailable, and
 * the outcome of the permission request is reported by FacebookUtility rather than here.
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
 * Requests Facebook read permissions.
 */
public class FacebookRequestReadPermissions implements Executable {

    private static final Logger logger = LoggerFactory.getLogger(FacebookRequestReadPermissions.class);

    @Override
    public void execute(Map<String, Object> args, Context context) throws MissingArgumentException {
        final String requestId = (String) args.get("requestId");
        logger.debug("Received callback 'requestId': " + requestId);
        // With no requestId there is nothing to address a reply to, so the caller gets the
        // exception.
        if (requestId == null) {
            throw new MissingArgumentException("You must specify param: requestId");
        }
        if(!NetworkUtility.isNetworkConnectionAvailable()){
            logger.warn("Network not available");

            ZBi.getInstance().sendClientErrorCallback(requestId, GenericError.NetworkNotAvailable);
        } else {
            // The whole args map is queued unchanged; which permissions are requested is not read
            // in this class.
            FacebookUtility.getInstance().queueAction(args, context, FacebookUtility.RequestedMethod.REQUEST_READ_PERMISSIONS);

        }

    }
}
