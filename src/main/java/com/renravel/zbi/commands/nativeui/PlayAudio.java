/*
 * Answers every play-audio request with a `FeatureNotImplemented` error once `requestId` is
 * present; no audio is played.
 */
package com.renravel.zbi.commands.nativeui;

import android.content.Context;
import android.util.Log;

import com.renravel.zbi.ZBi;
import com.renravel.zbi.commands.errors.GenericError;
import com.renravel.zbi.webplayer.command.MissingArgumentException;
import com.renravel.zbi.webplayer.command.interfaces.Executable;

import java.util.Map;

public class PlayAudio implements Executable {
	private final static String TAG = PlayAudio.class.getSimpleName();
	
	@Override
	public void execute(Map<String, Object> params, Context activity) throws MissingArgumentException {
		String requestId = (String) params.get("requestId");
		Log.d(TAG, "Recieved callback 'requestId': " + requestId);		
		if (requestId == null) {
			throw new MissingArgumentException("You must specify param: requestId");
		}
		
		// The error callback is the only reply, so the web side learns at once that the call is
		// unsupported.
		ZBi.getInstance().sendClientErrorCallback(requestId, GenericError.FeatureNotImplemented);
	}
}
