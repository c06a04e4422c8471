/*
 * Reads the cached string for a key and sends it back to the web layer as the reply to the given
 * request id. Both params are required.
 */
package com.renravel.commands.cache;

import android.content.Context;

import com.renravel.killerbunny.data.CacheDAO;
import com.renravel.zbi.ZBi;
import com.renravel.zbi.webplayer.command.MissingArgumentException;
import com.renravel.zbi.webplayer.command.interfaces.Executable;

import java.util.Map;

public class Load implements Executable {

	@Override
	public void execute(Map<String, Object> params, Context context) throws Exception {
		
		// get the args to call the endpoint
		String requestId = (String) params.get("requestId");
		if (requestId == null || requestId.equals("")) {
			// TODO: handle missing params
			throw new MissingArgumentException(
					"You must specify param: requestId");
		}
		
		String key = (String) params.get("key");
		if (key == null || key.equals("")) {
			// TODO: handle missing params
			throw new MissingArgumentException(
					"You must specify param: key");
		}
		
		// The loaded value is passed on as it is, so whatever the DAO returns for an absent key is
		// what the web side receives.
		String value = CacheDAO.loadCacheItem(key,context);
		
		ZBi.getInstance().getClientToWebManager().sendStringToWeb("CacheCommand.load", requestId, value);
		
	}

}
