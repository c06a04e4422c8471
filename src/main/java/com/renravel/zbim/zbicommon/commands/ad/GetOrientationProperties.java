package com.renravel.zbim.zbicommon.commands.ad;

import android.content.Context;

import com.renravel.zbim.zbicommon.ZBi;
import com.renravel.zbim.zbicommon.webplayer.command.MissingArgumentException;
import com.renravel.zbim.zbicommon.webplayer.command.interfaces.Executable;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Returns an object containing params which specify orientation properties. See setOrientationProperties for param details.
 */
public class GetOrientationProperties implements Executable {

	private static final Logger logger = LoggerFactory.getLogger(GetOrientationProperties.class);
	
	/**
	 * @param requestId Callback to return our properties. Should return object with several params outlined in details of <b>setOrientationProperties</b>.
	 */
	@Override
	public void execute(Map<String, Object> params, Context context) throws MissingArgumentException {
		String requestId = (String) params.get("requestId");
		logger.debug("Received callback 'requestId': {}", requestId);
		if (requestId == null) throw new MissingArgumentException("You must specify param: requestId");
		
		ZBi.getInstance().sendClientCallback(requestId, ZBi.getInstance().getOrientationProperties().toString(), "Unable to send orientation properties");
	}

}
