/*
 * Stores a picture for a client request, taken either from a URL or from a base64 string, by
 * running a StorePictureTask whose listener reports back through ZBi. execute records the request
 * id in a field that the shared listener reads when the task finishes, so the callback goes to the
 * id stored by the latest execute call. Missing or invalid sources are reported as
 * IncorrectParams, and task failure as Unknown.
 */
package com.renravel.zbi.commands.photoupload;

import android.content.Context;
import android.util.Log;

import com.renravel.zbi.ZBi;
import com.renravel.zbi.commands.errors.GenericError;
import com.renravel.zbi.commands.tasks.StorePictureTask;
import com.renravel.zbi.utilities.ParamUtility;
import com.renravel.zbi.webplayer.command.MissingArgumentException;
import com.renravel.zbi.webplayer.command.interfaces.Executable;

import java.net.URI;
import java.util.Map;

public class StorePicture implements Executable {

	private static final String TAG = StorePicture.class.getSimpleName();
	
	protected String requestId;
	
	
	/**
	 * Success sends a callback with both payload arguments null; failure carries only
	 * GenericError.Unknown.
	 */
	StorePictureTask.StorePictureTaskListener listener  = new StorePictureTask.StorePictureTaskListener() {
		
		@Override
		public void onSuccess() {
			ZBi.getInstance().sendClientCallback(requestId, null, null);
		}
		
		@Override
		public void onFailure() {
			ZBi.getInstance().sendClientErrorCallback(requestId, GenericError.Unknown);
		}
	};
	@Override
	public void execute(Map<String, Object> params, Context context) throws MissingArgumentException {

		requestId = (String) params.get("requestId");
		Log.d(TAG, "Recieved callback 'requestId': "
				+ requestId);
		
		// Checked before anything else because without an id no error callback can be addressed,
		// so the caller gets an exception instead.
		if(requestId == null) {
			throw new MissingArgumentException("You must specify param: requestId");
		}
		
        String url = (String) params.get("url");
		String base64Image = (String) params.get("base64Image");
		
	
		// The request is rejected only when both sources are missing; either one alone is enough.
		if(url == null && base64Image == null) {
			Log.w(TAG, "Recieved param 'url': " + url + ", 'base64Image': " + base64Image);
			ZBi.getInstance().sendClientErrorCallback(requestId, GenericError.IncorrectParams);
		
		} else {
			StorePictureTask storePictureTask = null;
			// When both params are present the URL takes precedence and base64Image is ignored.
			if(url != null) {
				//Validation on the URL
				if(!ParamUtility.isValidUrl(url)) {
					// An invalid URL is reported as IncorrectParams and no task is started.
					ZBi.getInstance().sendClientErrorCallback(requestId, GenericError.IncorrectParams);
					return;
				}
				storePictureTask = new StorePictureTask(listener, URI.create(url));
				storePictureTask.execute();
			} else if(base64Image != null) {
				storePictureTask = new StorePictureTask(listener, base64Image);
				storePictureTask.execute();
			}
		
			
		}
	}

}
