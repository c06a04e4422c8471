/*
 * Starts `VideoActivity` for a URL given by web content and answers the request under its
 * `requestId`. Missing or rejected URLs get an `IncorrectParams` error instead, and no activity
 * starts.
 */
package com.renravel.zbi.commands.nativeui;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.renravel.zbi.ZBi;
import com.renravel.zbi.activities.VideoActivity;
import com.renravel.zbi.commands.errors.GenericError;
import com.renravel.zbi.utilities.ParamUtility;
import com.renravel.zbi.webplayer.command.MissingArgumentException;
import com.renravel.zbi.webplayer.command.interfaces.Executable;

import java.util.Map;

public class PlayVideo implements Executable {
	private final static String TAG = PlayVideo.class.getSimpleName();
	
	@Override
	public void execute(Map<String, Object> params, Context activity) throws MissingArgumentException {
		String requestId = (String) params.get("requestId");
		Log.d(TAG, "Recieved callback 'requestId': " + requestId);		
		if (requestId == null) {
			throw new MissingArgumentException("You must specify param: requestId");
		}
		
		// parse message params
		String url = (String) params.get("url");
		// Null, empty or rejected by `ParamUtility.isValidUrl`: all three cases give the same
		// `IncorrectParams` reply.
		if (url == null || url.length() < 1 || !ParamUtility.isValidUrl(url)) {
			Log.w(TAG, "Recieved param 'url': null");
			ZBi.getInstance().sendClientErrorCallback(requestId, GenericError.IncorrectParams);

		} else {
			
			Intent notifyIntent = new Intent(activity, VideoActivity.class);
            // The URL is passed as a plain string extra, so `VideoActivity` must read it with the
            // same `EXTRA_VIDEO_URL` key.
            notifyIntent.putExtra(VideoActivity.EXTRA_VIDEO_URL, url);
            activity.startActivity(notifyIntent);		
			// Success is reported as soon as `startActivity` returns, before the video has loaded
			// or played.
			ZBi.getInstance().sendClientCallback(requestId, null, null);
		}//url non null
	}
}
