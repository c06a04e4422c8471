/*
 * Answers every share-with-details request with a `FeatureNotImplemented` error once `requestId`
 * is present; nothing is shared.
 */
package com.renravel.zbi.commands.nativeui;

import android.content.Context;
import android.util.Log;

import com.renravel.zbi.ZBi;
import com.renravel.zbi.commands.errors.GenericError;
import com.renravel.zbi.webplayer.command.MissingArgumentException;
import com.renravel.zbi.webplayer.command.interfaces.Executable;

import java.util.Map;

public class ShareWithDetails implements Executable {
	private final static String TAG = ShareWithDetails.class.getSimpleName();
	
	@Override
	public void execute(Map<String, Object> params, Context activity) throws MissingArgumentException {
		String requestId = (String) params.get("requestId");
		Log.d(TAG, "Recieved callback 'requestId': " + requestId);		
		if (requestId == null) {
			throw new MissingArgumentException("You must specify param: requestId");
		}
		
		
		// This error callback is the only reply, so web callers must handle it as the normal
		// outcome of this command.
		ZBi.getInstance().sendClientErrorCallback(requestId, 
				GenericError.FeatureNotImplemented);		
	}
	
}
