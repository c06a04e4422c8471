/*
 * Follows the same flow as the id lookup, keyed by a digest string. It validates requestId and
 * digest, loads the item through a new SearchCacheDAO, and replies with the item's map form or
 * null.
 */
package com.renravel.commands.cloudsearch;

import android.content.Context;

import com.renravel.cloudsearch.SearchCacheDAO;
import com.renravel.cloudsearch.SearchItem;
import com.renravel.zbi.ZBi;
import com.renravel.zbi.webplayer.command.MissingArgumentException;
import com.renravel.zbi.webplayer.command.interfaces.Executable;

import java.util.Map;

public class GetItemByDigest implements Executable {

    @Override
    public void execute(Map<String, Object> params, Context context) throws Exception {

        //get the args to call the endpoint
        final String callback = (String) params.get("requestId");
        if (callback == null || callback.equals("")) {
            //TODO: handle missing params
            throw new MissingArgumentException("You must specify param: requestId");
        }
        final String digest = (String) params.get("digest");
        // The digest is a string, so null or empty, rather than zero, marks it as missing.
        if (digest == null || digest.equals(""))
            throw new MissingArgumentException("You must specify param: digest");

        final Boolean verbose = (Boolean) params.get("verbose");

        SearchCacheDAO searchCache = new SearchCacheDAO(context);
        SearchItem item = searchCache.loadSearchItem(digest);
        // A cache miss sends null as the payload, so the web callback still fires for this request
        // id and must handle a null item.
        ZBi.getInstance().getClientToWebManager().sendObjectToWeb("CloudSearchCommand.getItemByDigest", callback, item == null ? null : item.getAsMap(verbose));
    }
}
