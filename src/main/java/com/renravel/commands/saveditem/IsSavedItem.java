/*
 * Tells the web side whether an item with a given digest is in the saved store, replying with a
 * primitive boolean instead of the item itself.
 */
package com.renravel.commands.saveditem;

import android.content.Context;

import com.renravel.corelib.RenravelApplicationBase;
import com.renravel.killerbunny.commands.CommandWithItemProvider;
import com.renravel.killerbunny.data.DetailItem;
import com.renravel.killerbunny.data.SavedItemDAO;
import com.renravel.zbi.ZBi;
import com.renravel.zbi.webplayer.command.MissingArgumentException;
import com.renravel.zbi.webplayer.command.interfaces.Executable;

import java.util.Map;

public class IsSavedItem extends CommandWithItemProvider implements Executable {
    @Override
    public void execute(Map<String, Object> params, Context context) throws MissingArgumentException {
        // call the callback with the requestId
        String requestId = (String) params.get("requestId");
        if (requestId == null || requestId.equals("")) {
            throw new MissingArgumentException("You must specify param: requestId");
        }

        String digest = "";
        digest = (String) params.get("digest");
        // An empty digest is rejected here as well as a null one, so the lookup only ever sees a
        // real value.
        if (digest == null || digest.equals("")) {
            throw new MissingArgumentException("You must specify param: digest");
        }

        DetailItem savedItem = SavedItemDAO.loadItemByDigest(digest, (RenravelApplicationBase) context.getApplicationContext());

        // The answer is just whether loadItemByDigest found a row: a match gives true, no match
        // gives false. The callback name sent is SavedItemCommand.getSavedItem, the same name
        // GetSavedItem uses.
        ZBi.getInstance().getClientToWebManager().sendPrimitiveToWeb("SavedItemCommand.getSavedItem", requestId, (savedItem != null) );
    }
}
