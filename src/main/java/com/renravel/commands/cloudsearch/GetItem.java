/*
 * Looks up one cached cloud search item by numeric id. It returns the item to the web layer as a
 * map, or null when the cache has no such item.
 */
package com.renravel.commands.cloudsearch;

import android.content.Context;

import com.renravel.cloudsearch.SearchCacheDAO;
import com.renravel.cloudsearch.SearchItem;
import com.renravel.zbi.ZBi;
import com.renravel.zbi.webplayer.command.MissingArgumentException;
import com.renravel.zbi.webplayer.command.interfaces.Executable;

import java.util.Map;

public class GetItem implements Executable {

	@Override
	public void execute(Map<String, Object> params, Context context) throws Exception {

		//get the args to call the endpoint
		final String callback = (String)params.get("requestId");
		if(callback == null || callback.equals("")){
			//TODO: handle missing params
			throw new MissingArgumentException("You must specify param: requestId");
		}
		final int itemId = (Integer)params.get("id");
		// An id of 0 is treated as not given, so an item with id 0 can never be requested.
		if (itemId == 0)
			throw new MissingArgumentException("You must specify param: id");
		
		final Boolean verbose = (Boolean)params.get("verbose");
		
		SearchCacheDAO searchCache = new SearchCacheDAO(context);
		SearchItem item = searchCache.loadSearchItem(itemId);
		// verbose is passed to getAsMap as received and is null when the param is absent.
		ZBi.getInstance().getClientToWebManager().sendObjectToWeb("CloudSearchCommand.getItem", callback, item == null ? null : item.getAsMap(verbose));
	}
}
