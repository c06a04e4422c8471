/*
 * A web-player command that adds the active user ID, the user session ID, the SDK session ID and
 * the active content hub's session ID to the incoming parameter map, then reports that map as a
 * custom_metric.
 */
package com.renravel.zbim;

import android.content.Context;

import com.renravel.zbi.webplayer.command.interfaces.Executable;

import java.util.Map;

public class CustomMetricsReporter extends MetricsReporter implements Executable {

	@Override
	public void execute(Map<String, Object> params, Context ctx) throws Exception {
		ZBiMInternal mZBiMInternal = ZBiMInternal.getInstance(ctx);
		// Add necessary attributes.
		params.put("user_id", mZBiMInternal.getUserManager().getActiveUserID());
		// These keys are written into the caller's map in place, and any same-named keys already
		// in it are overwritten.
		params.put("user_session_id", mZBiMInternal.getUserManager().getActiveUserSessionID());
		params.put("sdk_session_id", mZBiMInternal.getSDKSessionID());
		params.put("content_session_id", mZBiMInternal.getActiveContentHub().
                getContentSessionID());
		mZBiMInternal.getMetricsManager().reportMetric("custom_metric", params);
	}
}
