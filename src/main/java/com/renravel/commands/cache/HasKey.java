/*
 * Answers whether the cache holds an entry for a key. It checks the two required params, asks
 * CacheDAO, and sends the boolean back to the web layer under the request id.
 */
package com.renravel.commands.cache;

import android.content.Context;

import com.renravel.killerbunny.data.CacheDAO;
import com.renravel.zbi.ZBi;
import com.renravel.zbi.webplayer.command.MissingArgumentException;
import com.renravel.zbi.webplayer.command.interfaces.Executable;

import java.util.Map;

public class HasKey implements Executable {

	@Override
	public void execute(Map<String, Object> params, Context context)
			throws MissingArgumentException {

		// get the args to call the endpoint
		String callback = (String) params.get("requestId");
		// Null and empty both count as missing, and throwing here stops the command before any
		// reply is sent for this request.
		if (callback == null || callback.equals("")) {
			// TODO: handle missing params
			throw new MissingArgumentException(
					"You must specify param: requestId");
		}

		String key = (String) params.get("key");
		if (key == null || key.equals("")) {
			// TODO: handle missing params
			throw new MissingArgumentException("You must specify param: key");
		}

		boolean bool = CacheDAO.hasCacheItemKey(key, context);

		ZBi.getInstance()
				.getClientToWebManager()
				.sendPrimitiveToWeb("CacheCommand.hasKey", callback, bool);

	}

}
