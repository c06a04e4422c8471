/*
 * Answers a web page's request for one content item by primary key. It checks the request id and
 * item id, then looks the item up through the application's database manager. It sends back the
 * item's map form, or null when none is found, under "DataCommand.getItem" with the same request
 * id.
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

public class GetItem implements Executable {

	@Override
	public void execute(Map<String, Object> params, Context applicationContext)
			throws Exception {
		String requestId = (String) params.get("requestId");
		if (requestId == null || requestId.equals("")) {
			throw new MissingArgumentException(
					"You must specify param: requestId");
		}
		int id = (Integer)params.get("id");
		if (id == 0) {
			throw new MissingArgumentException("You must specify param: id");
		}
		// Limit and verbose stay null when absent and are passed on as they are.
		Integer limits = (Integer)params.get("limit");
		Boolean verbose = (Boolean)params.get("verbose");
		DatabaseManager lDbMgr = ((RenravelApplicationBase)applicationContext.getApplicationContext()).getDatabaseManager();
		DetailItem item = ContentDAO.findDetailItemByPk(id, lDbMgr, limits);
		ZBi.getInstance().getClientToWebManager()
				.sendObjectToWeb("DataCommand.getItem", requestId, item == null ? null : item.getAsMap(verbose));
	}

}
