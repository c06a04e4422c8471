/*
 * Resolves a content item by digest for a web page and returns its map form under
 * "DataCommand.getItemByDigest" with the caller's request id. Both the request id and the digest
 * must be non-empty. The lookup goes first to the content tables through the database manager, and
 * only when that finds nothing, to the saved-item store. If neither has the item, the page
 * receives null.
 */
package com.renravel.commands.data;

import android.content.Context;

import com.renravel.corelib.RenravelApplicationBase;
import com.renravel.database.DatabaseManager;
import com.renravel.killerbunny.data.ContentDAO;
import com.renravel.killerbunny.data.DetailItem;
import com.renravel.killerbunny.data.SavedItemDAO;
import com.renravel.zbi.ZBi;
import com.renravel.zbi.webplayer.command.MissingArgumentException;
import com.renravel.zbi.webplayer.command.interfaces.Executable;

import java.util.Map;

public class GetItemByDigest implements Executable {

	@Override
	public void execute(Map<String, Object> params, Context applicationContext) throws Exception {
		String requestId = (String) params.get("requestId");
		if (requestId == null || requestId.equals("") ) {
			throw new MissingArgumentException("You must specify param: requestId");
		}
		String digest = (String) params.get("digest");
		if (digest == null || digest.equals("") ) {
			throw new MissingArgumentException("You must specify param: digest");
		}
		Boolean verbose = (Boolean)params.get("verbose");
		
		//Check the ContentDAO for the item using the digest
		DatabaseManager lDbMgr = ((RenravelApplicationBase)applicationContext.getApplicationContext()).getDatabaseManager();
		DetailItem item = ContentDAO.findDetailItemByDigest(digest, lDbMgr);		
		
		// Because the fallback runs only on a miss, a digest present in both stores resolves to
		// the content-table copy.
		if ( item == null ) {
			//Check the SavedItemDAO for the digest
			item = SavedItemDAO.loadItemByDigest(digest, (RenravelApplicationBase)applicationContext.getApplicationContext());
		}
		ZBi.getInstance().getClientToWebManager()
			.sendObjectToWeb("DataCommand.getItemByDigest", requestId, item == null ? null : item.getAsMap(verbose));
	}
}
