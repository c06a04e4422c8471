package com.renravel.zbim.zbicommon.commands.ad;

import android.app.Activity;
import android.content.Context;

import com.renravel.zbim.zbicommon.ZBi;
import com.renravel.zbim.zbicommon.commands.errors.GenericError;
import com.renravel.zbim.zbicommon.utilities.OrientationProperties;
import com.renravel.zbim.zbicommon.utilities.OrientationUtility;
import com.renravel.zbim.zbicommon.webplayer.command.MissingArgumentException;
import com.renravel.zbim.zbicommon.webplayer.command.interfaces.Executable;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Allow the ad or creative to specify allowed orientations as well as prevent certain orientation change operations from occurring.
 */
public class SetOrientationProperties implements Executable {

	private static final Logger logger = LoggerFactory.getLogger(SetOrientationProperties.class);
	
	/**
	 * @param forceOrientation The orientation to lock the Android activity to, e.g.:
	 * - none = unspecified, any orientation is allowed
	 * - portrait = keep the activity in portrait mode
	 * - landscape = keep the activity in landscape mode
	 * @param allowOrientationChange Whether the creative may be reoriented.
	 * <br>
	 * <br> Calls back with no object on success.
	 * @throws MissingArgumentException
	 */
	@Override
	public void execute(Map<String, Object> params, Context context) throws MissingArgumentException {
		String requestId = (String) params.get("requestId");
		logger.debug("Received callback 'requestId': {}", requestId);
		if (requestId == null) throw new MissingArgumentException("You must specify param: requestId");
		
		Boolean allowOrientationChange  = (Boolean) params.get("allowOrientationChange");
		if (allowOrientationChange == null) ZBi.getInstance().sendClientErrorCallback(requestId, GenericError.IncorrectParams);
		else {
			String forceOrientation = (String) params.get("forceOrientation");
			if (forceOrientation == null) ZBi.getInstance().sendClientErrorCallback(requestId, GenericError.IncorrectParams);
			else {
				OrientationProperties properties = new OrientationProperties()
					.setAllowOrientationChange(allowOrientationChange)
					.setForceOrientation(OrientationProperties.ForceOrientation.fromString(forceOrientation));
				ZBi.getInstance().setOrientationProperties(properties);
				
				OrientationUtility.processOrientationProperties((Activity) ZBi.getInstance().getWebView().getContext(), properties);
				ZBi.getInstance().sendClientCallback(requestId, null, null);
			}
		}
	}

}
