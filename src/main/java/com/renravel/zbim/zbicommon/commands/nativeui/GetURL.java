/*
 * Validates a URL request from web content, checks the network, then starts a GetURLAsyncTask
 * whose listener reports the fetched body or an error under the caller's requestId. Validation
 * failures are answered at once with IncorrectParams or NetworkNotAvailable, and no task is
 * started. The requestId lives in an instance field that the listener reads when the task
 * finishes, so the listener uses whatever value the latest execute call on this instance stored.
 */
package com.renravel.zbim.zbicommon.commands.nativeui;

import android.content.Context;

import com.renravel.zbim.zbicommon.ZBi;
import com.renravel.zbim.zbicommon.commands.errors.GenericError;
import com.renravel.zbim.zbicommon.commands.tasks.GetURLAsyncTask;
import com.renravel.zbim.zbicommon.utilities.NetworkUtility;
import com.renravel.zbim.zbicommon.utilities.ParamUtility;
import com.renravel.zbim.zbicommon.webplayer.command.MissingArgumentException;
import com.renravel.zbim.zbicommon.webplayer.command.interfaces.Executable;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Fetches the given URL in a background task, optionally caching the result, and returns the result body in your callback.
 */
public class GetURL implements Executable {
	
	private static final Logger logger = LoggerFactory.getLogger(GetURL.class);
	
	/**
	 * Written by execute before the task starts and read by the listener when the task completes.
	 */
	private String requestId;
	
	GetURLAsyncTask.GetURLAsyncTaskListener listener = new GetURLAsyncTask.GetURLAsyncTaskListener() {
		@Override
		public void onSuccess(String result) {
			if(result == null){
				// A null body is still delivered as a success callback; only the failure message
				// differs from the non-null case.
				ZBi.getInstance().sendClientCallback(requestId, result, "Unable to send getURL result to web (null)");
			}else{
				ZBi.getInstance().sendClientCallback(requestId, result, String.format("Unable to send getURL result to web (%1$s)", result));
			}
		}

		@Override
		public void onFailure(String error) {
			// The task's error text is not forwarded; the client always receives
			// GenericError.Unknown (code 1).
			ZBi.getInstance().sendClientErrorCallback(requestId, GenericError.Unknown);
		}
	};

	
	/**
	 * @param url URL of the resource to fetch.
	 * @param cache Whether to cache the result.
	 * @throws MissingArgumentException 
	 */
	@Override
	public void execute(Map<String, Object> params, Context context) throws MissingArgumentException {
		String callback = (String) params.get("requestId");
		if (callback == null) throw new MissingArgumentException("You must specify param: requestId");
		requestId = callback; 
		
		String url = (String) params.get("url");
		if (url == null || url.length() < 1 || !ParamUtility.isValidUrl(url)) {
			ZBi.getInstance().sendClientErrorCallback(callback, GenericError.IncorrectParams);
			return;
		}
		
		if (!NetworkUtility.isNetworkConnectionAvailable()) {
			logger.warn("Network not available");
			ZBi.getInstance().sendClientErrorCallback(requestId, GenericError.NetworkNotAvailable);
			return;
		}

		Boolean cache = (Boolean) params.get("cache");
		// A missing cache flag defaults to false, so results are only cached when the client asks.
		if (cache == null) cache = false;
		
		logger.debug("getURL: Begin task! Caching: {}", cache);
		new GetURLAsyncTask(listener, url, cache).execute();
	}
}
