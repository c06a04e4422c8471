/*
 * Returns the content items the tag query finds to the web page as a list of maps under
 * "DataCommand.getItemsByTag". The request id and tag are required. Limit, sort field, sort order
 * and verbose are optional and are passed unchanged to the tag query and to the map conversion.
 */
package com.renravel.commands.data;

import android.content.Context;

import com.renravel.corelib.RenravelApplicationBase;
import com.renravel.database.DatabaseManager;
import com.renravel.killerbunny.data.ContentDAO;
import com.renravel.killerbunny.data.DetailItem;
import com.renravel.zbi.ZBi;
import com.renravel.zbi.webplayer.command.MissingArgumentException;
import com.renravel.zbi.webplayer.command.interfaces.Executable;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class GetItemsByTag implements Executable {

	@Override
	public void execute(Map<String, Object> params, Context applicationContext) throws Exception {
		String requestId = (String) params.get("requestId");
		if (requestId == null || requestId.equals("") ) {
			throw new MissingArgumentException("You must specify param: requestId");
		}
		String tag = (String) params.get("tag");
		if (tag == null || tag.equals("") ) {
			throw new MissingArgumentException("You must specify param: tag");
		}
		Integer limits = (Integer)params.get("limit");
		Boolean verbose = (Boolean)params.get("verbose");
		String sort = (String) params.get("sort_field");
		String order = (String) params.get("sort_order");
		DatabaseManager lDbMgr = ((RenravelApplicationBase)applicationContext.getApplicationContext()).getDatabaseManager();
		ArrayList<DetailItem> items = ContentDAO.findByTags(tag, lDbMgr, limits, sort, order);
		// Each item is converted with the same verbose flag, and the list keeps the order the
		// query returned. An empty result still sends an empty list rather than null.
		List<Map<String,Object>> jsItems = new ArrayList<Map<String,Object>>();
		for(DetailItem item : items) {
			jsItems.add(item.getAsMap(verbose));
		}
		ZBi.getInstance().getClientToWebManager()
		.sendObjectToWeb("DataCommand.getItemsByTag", requestId, jsItems);
	}

}
