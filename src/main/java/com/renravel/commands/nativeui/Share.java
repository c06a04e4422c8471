/*
 * Shares either a ready-made set of sharing parameters or a content item found by digest. At least
 * one of digest and params must be supplied, and when params parses, it takes precedence and the
 * digest is ignored. Otherwise the digest is looked up in the content tables, then the saved-item
 * store, then the shared item provider if one is set. The first item found is shared together with
 * its detail object.
 */
package com.renravel.commands.nativeui;

import android.content.Context;

import com.renravel.corelib.RenravelApplicationBase;
import com.renravel.database.DatabaseManager;
import com.renravel.killerbunny.commands.CommandWithItemProvider;
import com.renravel.killerbunny.data.ContentDAO;
import com.renravel.killerbunny.data.DetailItem;
import com.renravel.killerbunny.data.SavedItemDAO;
import com.renravel.killerbunny.utilities.sharing.SharingParams;
import com.renravel.killerbunny.utilities.sharing.UnifiedParamsSharingUtil;
import com.renravel.zbi.ZBi;
import com.renravel.zbi.webplayer.command.MissingArgumentException;
import com.renravel.zbi.webplayer.command.interfaces.Executable;

import java.util.Map;

public class Share extends CommandWithItemProvider implements Executable {

	@Override
	public void execute(Map<String, Object> params, Context context)
			throws Exception {
		String digest = (String) params.get("digest");
        // the factory hands "params" on as its JSON text
        SharingParams sharingParams = ZBi.Gson_Parser.fromJson((String) params.get("params"), SharingParams.class);
		if ((digest == null || digest.equals("")) && (sharingParams == null || sharingParams.equals(""))) {
			throw new MissingArgumentException(
					"You must specify param: digest or params");
		}

        if (sharingParams != null) {
            UnifiedParamsSharingUtil util = new UnifiedParamsSharingUtil(getActivity(), null);
            util.onShare(sharingParams);
        } else {
            DatabaseManager lDbMgr = ((RenravelApplicationBase)getActivity().getApplicationContext()).getDatabaseManager();
            DetailItem item = ContentDAO.findDetailItemByDigest(digest, lDbMgr);
            if (item == null) {
                item = SavedItemDAO.loadItemByDigest(digest, (RenravelApplicationBase)getActivity().getApplicationContext());
            }
            // sItemProvider is inherited and may be null, so it is consulted only when set.
            if (item == null && sItemProvider != null) {
                item = sItemProvider.getDetailItem(digest);
            }
            // When all three sources miss, the request fails with MissingArgumentException naming
            // the digest rather than sharing nothing.
            if (item == null) {
                throw new MissingArgumentException(
                        "No item found for digest: " + digest);
            }
            UnifiedParamsSharingUtil util = new UnifiedParamsSharingUtil(getActivity(), null);
            util.onShare(item, item.getDetailObj());
        }
	}
}
