/*
 * Validates a photo-sharing request from the web player and hands it to the shared FacebookUtility
 * queue. execute reads requestId, url, photo_name and group from the argument map and rejects each
 * bad value with an error callback keyed by requestId. It then checks the network and only after
 * that queues the whole map under the SHARE_PHOTO method. No success callback is sent from this
 * class.
 */
package com.renravel.zbim.zbicommon.commands.onetouchsocial;

import android.content.Context;

import com.renravel.zbim.zbicommon.ZBi;
import com.renravel.zbim.zbicommon.commands.errors.GenericError;
import com.renravel.zbim.zbicommon.utilities.FacebookUtility;
import com.renravel.zbim.zbicommon.utilities.NetworkUtility;
import com.renravel.zbim.zbicommon.utilities.ParamUtility;
import com.renravel.zbim.zbicommon.webplayer.command.MissingArgumentException;
import com.renravel.zbim.zbicommon.webplayer.command.interfaces.Executable;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SharePhoto implements Executable {

    private static final String FACEBOOK_PACKAGE = "com.facebook.katana";
    private static final String FACEBOOK_TITLE = "%s from %s";

    private static final Logger logger = LoggerFactory.getLogger(SharePhoto.class);


    /** Constructor */
    public SharePhoto() {
        // Default constructor
    }


    @Override
    public void execute(Map<String, Object> args, Context context) throws MissingArgumentException{

        // Check required params exist
        final String requestId = (String) args.get("requestId");
        logger.debug("Received callback 'requestId': {}", requestId);
        // Without a requestId no callback can be addressed, so this is the one failure that throws
        // instead of answering with an error callback.
        if(requestId == null)
            throw new MissingArgumentException("You must specify param: requestId");

        String url = (String) args.get("url");
        // Null, empty and invalid urls all get IncorrectParams and stop execution before the
        // network check; the same holds for photo_name and group below.
        if(url == null || (url.length() < 1) || !ParamUtility.isValidUrl(url)) {
            logger.warn("Received param 'url': null");
            ZBi.getInstance().sendClientErrorCallback(requestId, GenericError.IncorrectParams);
            return;
        }
        String photoName = (String) args.get("photo_name");
        if(photoName == null || (photoName.length() < 1)) {
            logger.warn("Received param 'photo_name': null");
            ZBi.getInstance().sendClientErrorCallback(requestId, GenericError.IncorrectParams);
            return;
        }
        String group = (String) args.get("group");
        if(group == null || (group.length() < 1)) {
            logger.warn("Received param 'group': null");
            ZBi.getInstance().sendClientErrorCallback(requestId, GenericError.IncorrectParams);
            return;
        }


        // Make sure network connection is available
        if (!NetworkUtility.isNetworkConnectionAvailable()) {
        	logger.warn("Network not available");
            ZBi.getInstance().sendClientErrorCallback(requestId, GenericError.NetworkNotAvailable);
            return;
        }

        // The whole args map, requestId included, is passed on rather than the validated local
        // values, and this method returns without sending any callback of its own.
        FacebookUtility.getInstance().queueAction(args, context, FacebookUtility.RequestedMethod.SHARE_PHOTO);
    }
}
