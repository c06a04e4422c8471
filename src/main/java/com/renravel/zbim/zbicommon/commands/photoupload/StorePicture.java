/*
 * Saves a picture for the web side, given either a url or Base64 image data. After checking for a
 * requestId, execute hands exactly one source to a background StorePictureTask. Its result arrives
 * in the listener field, which replies under the requestId kept in a field. Success sends a
 * callback with null data; failure sends GenericError.Unknown. A missing source or an invalid url
 * gets IncorrectParams, and no task is started.
 */
package com.renravel.zbim.zbicommon.commands.photoupload;

import android.content.Context;

import com.renravel.zbim.zbicommon.ZBi;
import com.renravel.zbim.zbicommon.commands.errors.GenericError;
import com.renravel.zbim.zbicommon.commands.tasks.StorePictureTask;
import com.renravel.zbim.zbicommon.utilities.ParamUtility;
import com.renravel.zbim.zbicommon.webplayer.command.MissingArgumentException;
import com.renravel.zbim.zbicommon.webplayer.command.interfaces.Executable;

import java.net.URI;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * StorePicture is the Webapps command used to save photos.
 */
public class StorePicture implements Executable {

    private static final Logger logger = LoggerFactory.getLogger(StorePicture.class);

    /**
     * callback ID returned from WebPlayer
     */
    protected String requestId;

    /**
     * Result listener
     */
    StorePictureTask.StorePictureTaskListener listener = new StorePictureTask.StorePictureTaskListener() {

        public void onSuccess() {
            ZBi.getInstance().sendClientCallback(requestId, null, null);
        }

        public void onFailure() {
            ZBi.getInstance().sendClientErrorCallback(requestId, GenericError.Unknown);
        }

    };

    @Override
    public void execute(final Map<String, Object> params, Context context)
            throws MissingArgumentException {
        requestId = (String) params.get("requestId");
        logger.debug("Received callback 'requestId': {}", requestId);
        if (requestId == null) {
            throw new MissingArgumentException("You must specify param: requestId");
        }
        String url = (String) params.get("url");
        String base64Image = (String) params.get("base64Image");
        // At least one source is required. If both are given, only the url is stored.
        if (url == null && base64Image == null) {
            logger.warn("Received param 'url': null, 'base64Image': null");
            ZBi.getInstance().sendClientErrorCallback(requestId, GenericError.IncorrectParams);
        } else {
            if (url != null) {
                // The url is checked with ParamUtility before URI.create, and an invalid one
                // returns early with IncorrectParams, without starting a task.
                if (!ParamUtility.isValidUrl(url)) {
                    ZBi.getInstance().sendClientErrorCallback(requestId, GenericError.IncorrectParams);
                    return;
                }
                new StorePictureTask(listener, URI.create(url)).execute();
            } else if (base64Image != null) {
                // Reached only when url is null, so base64Image is the only source here.
                new StorePictureTask(listener, base64Image).execute();
            }
        }
    }
}
