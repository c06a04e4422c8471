/*
 * Saves one item, found by numeric id, into the saved-items store, or, if it is already saved,
 * asks SavedItemDAO to reorder it as the first item. The item is read from the content database,
 * with the shared item provider as a fallback, and its digest is what links it to the saved copy.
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

public class SaveItemInternal extends CommandWithItemProvider implements Executable {
    @Override
    public void execute(Map<String, Object> params, Context context) throws MissingArgumentException {
        String requestId = (String) params.get("requestId");
        // requestId is demanded even though nothing is sent back to the web side here.
        if (requestId == null || requestId.equals("")) {
            throw new MissingArgumentException("You must specify param: requestId");
        }

        int itemId = 0;
        if (params.get("id") != null) {
            itemId = (Integer) params.get("id");
        }

        // An id of 0 is treated the same as a missing id and throws.
        if (params.get("id") == null || itemId == 0) {
            throw new MissingArgumentException("You must specify param: id");
        }

        RenravelApplicationBase renravelApplication = (RenravelApplicationBase) context.getApplicationContext();
        DatabaseManager dbMgr = renravelApplication.getDatabaseManager();
        DetailItem item = ContentDAO.findDetailItemByPk(itemId, dbMgr);
        if (item == null && sItemProvider != null) {
            item = sItemProvider.getDetailItem(itemId);
        }
        // An item found in neither source is skipped without an exception and without a save.
        if (item == null) {
            return;
        }

        // The saved store is looked up by digest, not by id, so an item already saved under that
        // digest is moved rather than saved a second time.
        DetailItem savedItem = SavedItemDAO.loadItemByDigest(item.getDigest(), (RenravelApplicationBase) context.getApplicationContext());

        if (savedItem == null) {
            SavedItemDAO.saveItem(item, (RenravelApplicationBase) context.getApplicationContext());
        } else {
            // Saving an item that is already saved, such as a second tap on save, only changes its
            // order.
            SavedItemDAO.updateReorderForFirstItem(savedItem, (RenravelApplicationBase) context.getApplicationContext());
        }
    }
}
