/*
 * Saves the item with a given digest into the saved-items store, or moves an existing saved copy
 * to first place. It looks the item up in the content database, then through the shared item
 * provider, and only then checks the saved store.
 */
package com.renravel.commands.saveditem;

import android.content.Context;

import com.renravel.corelib.RenravelApplicationBase;
import com.renravel.database.DatabaseManager;
import com.renravel.killerbunny.commands.CommandWithItemProvider;
import com.renravel.killerbunny.data.ContentDAO;
import com.renravel.killerbunny.data.DetailItem;
import com.renravel.killerbunny.data.SavedItemDAO;
import com.renravel.zbi.webplayer.command.MissingArgumentException;
import com.renravel.zbi.webplayer.command.interfaces.Executable;

import java.util.Map;

public class SaveItemWithDigestInternal extends CommandWithItemProvider implements Executable {
    @Override
    public void execute(Map<String, Object> params, Context context) throws MissingArgumentException {
        String requestId = (String) params.get("requestId");
        if (requestId == null || requestId.equals("")) {
            throw new MissingArgumentException("You must specify param: requestId");
        }

        String digest = "";
        digest = (String) params.get("digest");
        // Unlike the lookup commands, only null is rejected here; an empty digest goes on to the
        // lookups.
        if (digest == null) {
            throw new MissingArgumentException("You must specify param: digest");
        }

        RenravelApplicationBase renravelApplication = (RenravelApplicationBase) context.getApplicationContext();
        DatabaseManager dbMgr = renravelApplication.getDatabaseManager();
        DetailItem item = ContentDAO.findDetailItemByDigest(digest, dbMgr);
        // The provider is asked by digest rather than by id, since no id is read in this command.
        if (item == null && sItemProvider != null) {
            item = sItemProvider.getDetailItem(digest);
        }

        DetailItem savedItem = SavedItemDAO.loadItemByDigest(digest, (RenravelApplicationBase) context.getApplicationContext());

        // The saved-store check does not depend on the item being found: a digest that is already
        // saved is reordered even if both lookups came up empty. Only a new save needs the item,
        // and without one the call returns with nothing done.
        if (savedItem == null) {
            if (item == null) {
                return;
            }
            SavedItemDAO.saveItem(item, (RenravelApplicationBase) context.getApplicationContext());
        } else {
            SavedItemDAO.updateReorderForFirstItem(savedItem, (RenravelApplicationBase) context.getApplicationContext());
        }
    }
}
