/*
 * Removes the saved copy of an item, located by its digest; unlike the other saved-item commands
 * it needs no requestId and sends no reply to the web side.
 */
package com.renravel.commands.saveditem;

import android.content.Context;

import com.renravel.corelib.RenravelApplicationBase;
import com.renravel.killerbunny.commands.CommandWithItemProvider;
import com.renravel.killerbunny.data.DetailItem;
import com.renravel.killerbunny.data.SavedItemDAO;
import com.renravel.zbi.webplayer.command.MissingArgumentException;
import com.renravel.zbi.webplayer.command.interfaces.Executable;

import java.util.Map;

public class RemoveSavedItem extends CommandWithItemProvider implements Executable {
    @Override
    public void execute(Map<String, Object> params, Context context) throws MissingArgumentException {
        String digest = "";
        digest = (String) params.get("digest");
        // A null or empty digest throws before any lookup or delete.
        if (digest == null || digest.equals("")) {
            throw new MissingArgumentException("You must specify param: digest");
        }
        // The saved row is loaded first so that deleteItem receives the stored DetailItem rather
        // than the bare digest.
        DetailItem savedItem = SavedItemDAO.loadItemByDigest(digest, (RenravelApplicationBase) context.getApplicationContext());

        // delete it from the database
        SavedItemDAO.deleteItem(savedItem, (RenravelApplicationBase) context.getApplicationContext());

    }
}
