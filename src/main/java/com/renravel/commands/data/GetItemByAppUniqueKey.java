/*
 * Answers a web page's request for one content item by its key. After requiring a non-empty
 * request id and key, it looks the item up through the application's database manager, applying
 * the optional limit. It sends back the item's map form, shaped by the optional verbose flag, or
 * null when nothing matches, under "DataCommand.getItemByAppUniqueKey" and tagged with the request
 * id so the page can match the reply.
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

import java.util.Map;

public class GetItemByAppUniqueKey implements Executable {

	@Override
	public void execute(Map<String, Object> params, Context applicationContext) throws Exception {
		String requestId = (String) params.get("requestId");
		if (requestId == null || requestId.equals("") ) {
			throw new MissingArgumentException("You must specify param: requestId");
		}		
		String key = (String) params.get("key");
		if (key == null || key.equals("")) {
			throw new MissingArgumentException("You must specify param: key");
		}
		Integer limits = (Integer)params.get("limit");
		Boolean verbose = (Boolean)params.get("verbose");
		DatabaseManager lDbMgr = ((RenravelApplicationBase)applicationContext.getApplicationContext()).getDatabaseManager();
		DetailItem item = ContentDAO.findDetailItemByKey(key, lDbMgr, limits);
		ZBi.getInstance().getClientToWebManager()
			.sendObjectToWeb("DataCommand.getItemByAppUniqueKey", requestId, item == null ? null : item.getAsMap(verbose));
	}

}
