/*
 * Deletes the cache entry for a key and sends nothing back to the web layer, so no requestId is
 * read.
 */
package com.renravel.commands.cache;

import android.content.Context;

import com.renravel.killerbunny.data.CacheDAO;
import com.renravel.zbi.webplayer.command.MissingArgumentException;
import com.renravel.zbi.webplayer.command.interfaces.Executable;

import java.util.Map;

public class Remove implements Executable {

	@Override
	public void execute(Map<String, Object> params, Context context) throws MissingArgumentException {
		
		// get the args to call the endpoint
		String key = (String) params.get("key");
		// A null or empty key stops the command before the cache is touched.
		if (key == null || key.equals("")) {
			// TODO: handle missing params
			throw new MissingArgumentException("You must specify param: key");
		}

		CacheDAO.removeCacheItem(key, context);
	}
}
