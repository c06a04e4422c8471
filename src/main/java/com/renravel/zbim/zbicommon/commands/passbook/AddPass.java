/*
 * Answers a web command without adding any pass: it only requires a requestId and then replies
 * with a FeatureNotImplemented client error. A missing requestId throws MissingArgumentException,
 * and no callback is sent.
 */
package com.renravel.zbim.zbicommon.commands.passbook;

import android.content.Context;

import com.renravel.zbim.zbicommon.ZBi;
import com.renravel.zbim.zbicommon.commands.errors.GenericError;
import com.renravel.zbim.zbicommon.webplayer.command.MissingArgumentException;
import com.renravel.zbim.zbicommon.webplayer.command.interfaces.Executable;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AddPass implements Executable {

    private static final Logger logger = LoggerFactory.getLogger(AddPass.class);

    @Override public void execute(final Map<String, Object> params, Context context)
            throws MissingArgumentException {
        String requestId = (String) params.get("requestId");
        logger.debug("Received callback 'requestId': {}", requestId);
        if (requestId == null) {
            throw new MissingArgumentException("You must specify param: requestId");
        }

        // The error goes back through the ZBi singleton, keyed by requestId, so the web side can
        // match this reply to its request.
        ZBi.getInstance().sendClientErrorCallback(requestId, GenericError.FeatureNotImplemented);
    }
}
