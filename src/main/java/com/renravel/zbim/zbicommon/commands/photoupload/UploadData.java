/*
 * Uploads Base64 data to the photo upload URL taken from Config. execute checks for a requestId,
 * which throws MissingArgumentException when missing. It then checks mimeType, base64Data and
 * group in that order, and then network availability. The first failing check sends one error
 * callback and stops. When all pass, an UploadTask runs in the background. Its listener replies
 * under the requestId kept in a field, with {"url": resultUrl} on success or GenericError.Unknown
 * on failure.
 */
package com.renravel.zbim.zbicommon.commands.photoupload;

import android.content.Context;

import com.renravel.zbim.zbicommon.Config;
import com.renravel.zbim.zbicommon.ZBi;
import com.renravel.zbim.zbicommon.commands.errors.GenericError;
import com.renravel.zbim.zbicommon.commands.tasks.UploadTask;
import com.renravel.zbim.zbicommon.utilities.NetworkUtility;
import com.renravel.zbim.zbicommon.webplayer.command.MissingArgumentException;
import com.renravel.zbim.zbicommon.webplayer.command.interfaces.Executable;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * UploadData is the Webapps command used to upload Base64 data to the configured photo upload URL.
 */
public class UploadData implements Executable {

    private static final Logger logger = LoggerFactory.getLogger(UploadData.class);

    /**
     * callback ID returned from WebPlayer
     */
    protected String requestId;

    /**
     * Result listener
     */
    UploadTask.UploadListener listener = new UploadTask.UploadListener() {

        // Wraps the URL returned by the upload in a one-entry map, and sends it as JSON through
        // ZBi's shared Gson instance.
        public void onUploadSuccess(String resultUrl) {
            Map<String, Object> resultMap = new HashMap<String, Object>();
            resultMap.put("url", resultUrl);
            ZBi.getInstance().sendClientCallback(requestId, ZBi.Gson_Parser.toJson(resultMap), "Problem uploading image");
        }

        public void onUploadFail() {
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
        String mimeType = (String) params.get("mimeType");
        String base64Data = (String) params.get("base64Data");
        String group = (String) params.get("group");
        // Only the first missing parameter is reported. For example, with mimeType and group both
        // null, a single IncorrectParams error is sent and the warning names mimeType.
        if (mimeType == null) {
            logger.warn("Param 'mimeType' was null; required");
            ZBi.getInstance().sendClientErrorCallback(requestId, GenericError.IncorrectParams);
        } else if (base64Data == null) {
            logger.warn("Param 'base64Data' was null; required");
            ZBi.getInstance().sendClientErrorCallback(requestId, GenericError.IncorrectParams);
        } else if (group == null) {
            logger.warn("Param 'group' was null; required");
            ZBi.getInstance().sendClientErrorCallback(requestId, GenericError.IncorrectParams);
        } else if (!NetworkUtility.isNetworkConnectionAvailable()) {
            logger.warn("Network not available");
            ZBi.getInstance().sendClientErrorCallback(requestId, GenericError.NetworkNotAvailable);
        } else {
            // The upload URL is read from a new Config on each call, so the task uses whatever
            // PhotoUploadUrl is configured at that moment.
            UploadTask task = new UploadTask(base64Data, mimeType,
                    new Config().getPropertyString(Config.Property.PhotoUploadUrl), group);
            task.setListener(listener);
            task.execute();
        }
    }
}
