/*
 * Answers every social sharing request with a FeatureNotImplemented error callback. Only requestId
 * is read; any other parameters are ignored, and a missing requestId throws
 * MissingArgumentException because there is then no callback to address.
 */
package com.renravel.zbim.zbicommon.commands.nativeui;

import android.content.Context;

import com.renravel.zbim.zbicommon.ZBi;
import com.renravel.zbim.zbicommon.commands.errors.GenericError;
import com.renravel.zbim.zbicommon.webplayer.command.MissingArgumentException;
import com.renravel.zbim.zbicommon.webplayer.command.interfaces.Executable;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Social sharing command. Not implemented; always answers with FeatureNotImplemented.
 */
public class ShareWithDetails implements Executable {

	private static final Logger logger = LoggerFactory.getLogger(ShareWithDetails.class);
	
	/**
	 * @throws MissingArgumentException 
	 */
	@Override
	public void execute(Map<String, Object> params, Context context) throws MissingArgumentException {
		String requestId = (String) params.get("requestId");
		logger.debug("Received callback 'requestId': {}", requestId);
		if (requestId == null) throw new MissingArgumentException("You must specify param: requestId");
		
		// The error travels through the same callback channel as real results, so web content can
		// detect the missing feature by its code, 6.
		ZBi.getInstance().sendClientErrorCallback(requestId, GenericError.FeatureNotImplemented);
	}
}
