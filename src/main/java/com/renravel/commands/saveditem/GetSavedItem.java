/*
 * Answers a web request for one saved item looked up by numeric id, and sends it back through the
 * client-to-web manager keyed by the caller's requestId. When no usable id is given but a digest
 * is, the whole parameter map is handed to GetSavedItemByDigest, which sends the reply under its
 * own callback name.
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

public class GetSavedItem extends CommandWithItemProvider implements Executable {
    @Override
    public void execute(Map<String, Object> params, Context context) throws Exception {
        String requestId = (String) params.get("requestId");
        // requestId is checked first because every reply is addressed by it; an empty string is
        // rejected just like a missing one.
        if (requestId == null || requestId.equals("")) {
            throw new MissingArgumentException("You must specify param: requestId");
        }

        int itemId = 0;
        // The id must arrive boxed as an Integer for this cast to succeed.
        if (params.get("id") != null) {
            itemId = (Integer) params.get("id");
        }

        // An id of 0 counts as absent, so {id: 0, digest: "abc"} goes to the digest lookup, while
        // {id: 0} with no digest throws.
        if (params.get("id") == null || itemId == 0) {
            String digest = (String) params.get("digest");
            if (digest != null && digest.length() > 0) {
                new GetSavedItemByDigest().execute(params, context);
                return;
            } else {
                throw new MissingArgumentException("You must specify param: id");
            }
        }

        // if verbose is true then include all the properties, otherwise just a minimum
        Boolean verbose = (Boolean) params.get("verbose");

        DetailItem savedItem = SavedItemDAO.loadItem(itemId, (RenravelApplicationBase) context.getApplicationContext());

        // A missing row is still answered, with a null payload, so a reply goes out either way.
        ZBi.getInstance().getClientToWebManager().sendObjectToWeb("SavedItemCommand.getSavedItem", requestId, savedItem != null ? savedItem.getAsMap(verbose) : null);

    }
}
