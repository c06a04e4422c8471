/*
 * Sends the root content item to the web page under "DataCommand.getRootItem". After requiring a
 * request id, it queries the root item with primary key 1 through the application's database
 * manager, applying the optional limit. It returns the item's map form, shaped by the optional
 * verbose flag.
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

public class GetRootItem implements Executable {

	@Override
	public void execute(Map<String, Object> params, Context applicationContext) throws Exception {
		String requestId = (String) params.get("requestId");
		if (requestId == null || requestId.equals("") ) {
			throw new MissingArgumentException("You must specify param: requestId");
		}
		Integer limits = (Integer)params.get("limit");
		Boolean verbose = (Boolean)params.get("verbose");
		DatabaseManager lDbMgr = ((RenravelApplicationBase)applicationContext.getApplicationContext()).getDatabaseManager();
		// The key is fixed at 1, so no id parameter is read from the page.
		DetailItem item = ContentDAO.findRootItemByPk(1, lDbMgr, limits);
		ZBi.getInstance().getClientToWebManager()
				.sendObjectToWeb("DataCommand.getRootItem", requestId, item.getAsMap(verbose));
	}

}
