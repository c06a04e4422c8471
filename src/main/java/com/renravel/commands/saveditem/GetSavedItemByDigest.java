/*
 * Answers a web request for one saved item looked up by its digest string, replying under the
 * callback name SavedItemCommand.getSavedItemByDigest with the caller's requestId. GetSavedItem
 * also hands requests here when it gets no usable id.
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

public class GetSavedItemByDigest extends CommandWithItemProvider implements Executable {
    @Override
    public void execute(Map<String, Object> params, Context context) throws Exception {
        // call the callback with the requestId
        String requestId = (String)params.get("requestId");
        // Both requestId and digest must be non-null and non-empty, and either check failing
        // throws before the database is touched.
        if ( requestId == null || requestId.equals("") ) {
            throw new MissingArgumentException("You must specify param: requestId");
        }

        String digest = "";
        digest = (String)params.get("digest");
        if ( digest == null || digest.equals("") ) {
            throw new MissingArgumentException("You must specify param: digest");
        }

        //  if verbose is true then include all the properties, otherwise just a minimum
        Boolean verbose = (Boolean)params.get("verbose");

        DetailItem savedItem = SavedItemDAO.loadItemByDigest(digest, (RenravelApplicationBase) context.getApplicationContext());

        // If no saved row matches the digest, the reply is still sent, with a null payload.
        ZBi.getInstance().getClientToWebManager().sendObjectToWeb("SavedItemCommand.getSavedItemByDigest", requestId, savedItem != null ? savedItem.getAsMap(verbose) : null);
    }
}
