/*
 * Uploads client-supplied base64 data with its MIME type and group to the configured photo upload
 * URL and answers the request through ZBi callbacks. execute checks the parameters and the network
 * first, then hands the data to an UploadTask. The task's listener is shared by the instance and
 * reads the requestId field when the upload ends. A successful upload returns a JSON object
 * holding the resulting URL. Parameter and network problems return IncorrectParams or
 * NetworkNotAvailable, and a failed upload returns Unknown.
 */
package com.renravel.zbi.commands.photoupload;

import android.content.Context;
import android.util.Log;

import com.renravel.zbi.Config;
import com.renravel.zbi.ZBi;
import com.renravel.zbi.commands.errors.GenericError;
import com.renravel.zbi.commands.tasks.UploadTask;
import com.renravel.zbi.utilities.NetworkUtility;
import com.renravel.zbi.webplayer.command.MissingArgumentException;
import com.renravel.zbi.webplayer.command.interfaces.Executable;

import java.util.HashMap;
import java.util.Map;

public class UploadData implements Executable {

	private static final String TAG = UploadData.class.getSimpleName();
	
	protected String requestId;

	UploadTask.UploadListener listener = new UploadTask.UploadListener() {
		@Override
		public void onUploadSuccess(String resultUrl) {
			// Serialized with Gson into a one-key object, e.g. {"url": resultUrl}.
			Map<String,Object> resultMap = new HashMap<String, Object>();
			resultMap.put("url", resultUrl);
			ZBi.getInstance().sendClientCallback(requestId,
					ZBi.Gson_Parser.toJson(resultMap),
						"Problem uploading image");
		}
		@Override
		public void onUploadFail() {
			ZBi.getInstance().sendClientErrorCallback(requestId,
					GenericError.Unknown);
		}
	};
	
	@Override
	public void execute(Map<String, Object> params, Context context)
			throws MissingArgumentException {
		
		requestId = (String) params.get("requestId");
		Log.d(TAG, "Recieved callback 'requestId': "
				+ requestId);
		
		// Thrown rather than reported, since there is no request id to send an error callback to.
		if(requestId == null) {
			throw new MissingArgumentException("You must specify param: requestId");
		}
		
		String mimeType = (String) params.get("mimeType");
		String base64Data = (String) params.get("base64Data");
		String group = (String) params.get("group");
		
		// The checks run in order and stop at the first failure, so only one error callback is
		// sent; with mimeType and group both missing, only the mimeType warning is logged.
		if(mimeType == null) {
			Log.w(TAG, "Param 'mimeType' was null; required");
			ZBi.getInstance().sendClientErrorCallback(requestId,
						GenericError.IncorrectParams);
		} else if(base64Data == null) {
			Log.w(TAG, "Param 'base64Data' was null; required");
			ZBi.getInstance().sendClientErrorCallback(requestId,
					GenericError.IncorrectParams);
		} else if(group == null) {
			Log.w(TAG, "Param 'group' was null; required");
			ZBi.getInstance().sendClientErrorCallback(requestId,
					GenericError.IncorrectParams);
		} else if(!NetworkUtility.isNetworkConnectionAvailable()) {
			// Reached only when all three params are present, so network trouble is reported only
			// for otherwise complete requests.
			Log.w(TAG, "Network not available");
			ZBi.getInstance().sendClientErrorCallback(requestId,
					GenericError.NetworkNotAvailable);			
		} else {
			// The upload url is read from ZBi's Config on each call.
			UploadTask task = new UploadTask(base64Data, mimeType, ZBi.getInstance().getConfig().getPropertyString(Config.Property.PhotoUploadUrl), group);
			task.setListener(listener);
			task.execute();
		}
	}
}
