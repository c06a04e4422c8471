/*
 * Handles a command that asks the active content hub to play a YouTube video. It requires a
 * requestId and throws MissingArgumentException without one. It reports IncorrectParams through
 * the error callback when youTubePlayerURI is null, empty or fails ParamUtility.isValidUrl, or
 * when youTubeId is null or empty. Otherwise it completes the request's callback and then starts
 * playback.
 */
package com.renravel.zbim;

import android.content.Context;

import com.renravel.zbi.ZBi;
import com.renravel.zbi.commands.errors.GenericError;
import com.renravel.zbi.utilities.ParamUtility;
import com.renravel.zbi.webplayer.command.MissingArgumentException;
import com.renravel.zbi.webplayer.command.interfaces.Executable;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PlayYoutubeVideo implements Executable {
	private static final Logger logger = LoggerFactory.getLogger(PlayYoutubeVideo.class);
	
	@Override
	public void execute(Map<String, Object> params, Context context)
			throws MissingArgumentException {
		// Grab the requestId from the params
		String requestId = (String) params.get("requestId");
		logger.debug("Received callback 'requestId': {}", requestId);
		// Checked before any other parameter because every error path below needs the requestId to
		// address its callback.
		if (requestId == null) {
			throw new MissingArgumentException("You must specify param: requestId");
		}
		
		// Parameters are cast to String, so a value of another type throws ClassCastException
		// here.
		String url = (String) params.get("youTubePlayerURI");
		// Validate the URL
		if (url == null || url.length() < 1 || !ParamUtility.isValidUrl(url)) {
			logger.warn("Received param 'url': null");
			ZBi.getInstance().sendClientErrorCallback(requestId, GenericError.IncorrectParams);
		} else {
			String videoId = (String) params.get("youTubeId");
			
			// Check the parameter videoId for null
			if(videoId == null || videoId.length() < 1) {
				logger.warn("Received param '{}': null", "youTubeId");
				ZBi.getInstance().sendClientErrorCallback(requestId, GenericError.IncorrectParams);
			} else {
				// Call the query callback with null/null to complete it and remove it from the list
				ZBi.getInstance().sendClientCallback(requestId, null, null);
				// Runs only after the client callback has been sent, so the client's request is
				// already complete when playback begins.
				ZBiMInternal.getInstance(context).getActiveContentHub().playYoutubeVideo(videoId, url);
			}
		}
	}

}
