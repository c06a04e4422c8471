/*
 * Stores a string value under a key in the cache and sends no reply to the web layer.
 */
package com.renravel.commands.cache;

import android.content.Context;

import com.renravel.killerbunny.data.CacheDAO;
import com.renravel.zbi.webplayer.command.MissingArgumentException;
import com.renravel.zbi.webplayer.command.interfaces.Executable;

import java.io.IOException;
import java.util.Map;

public class Save implements Executable {

	@Override
	public void execute(Map<String, Object> params, Context context) throws MissingArgumentException {
		
		String key = (String)params.get("key");
		if(key == null || key.equals(""))
			throw new MissingArgumentException("You must specify param: key");

		// Only the key is checked; value goes to the DAO as received, even when the param is
		// absent.
		String value = (String)params.get("value");
		try {
			CacheDAO.saveCacheItem(key, value, context);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
