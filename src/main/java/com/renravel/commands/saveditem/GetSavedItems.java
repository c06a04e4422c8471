package com.renravel.commands.saveditem;

import android.content.Context;

import com.renravel.corelib.RenravelApplicationBase;
import com.renravel.killerbunny.commands.CommandWithItemProvider;
import com.renravel.killerbunny.data.DetailItem;
import com.renravel.killerbunny.data.SavedItemDAO;
import com.renravel.zbi.ZBi;
import com.renravel.zbi.webplayer.command.MissingArgumentException;
import com.renravel.zbi.webplayer.command.interfaces.Executable;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Sends every saved item to the web layer as one list of maps, in the order the DAO returns them.
 */
public class GetSavedItems extends CommandWithItemProvider implements Executable {
    @Override
    public void execute(Map<String, Object> params, Context context) throws Exception {
        // call the callback with the requestId
        String requestId = (String) params.get("requestId");
        if (requestId == null || requestId.equals("")) {
            throw new MissingArgumentException("You must specify param: requestId");
        }

        // if verbose is true then include all the properties, otherwise just a minimum
        Boolean verbose = (Boolean) params.get("verbose");

        // get the saved items
        ArrayList<DetailItem> savedItems = SavedItemDAO.loadAllSavedDetailItems((RenravelApplicationBase) context.getApplicationContext());
        // Every entry is built with the same verbose flag, so the list is either all full or all
        // minimal maps.
        List<Map<String, Object>> itemsList = new ArrayList<Map<String, Object>>();

        // get the raw objects from the detail items
        for ( DetailItem item : savedItems ) {
            itemsList.add(item.getAsMap(verbose));
        }

        // With no saved items an empty list is sent, not nothing, so the callback for requestId
        // still receives a reply.
        ZBi.getInstance().getClientToWebManager().sendObjectToWeb("SavedItemCommand.getSavedItems", requestId, itemsList);


    }
}
