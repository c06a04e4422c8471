/*
 * Shared helpers for the save commands. Two checks test whether an item is in the saved store, by
 * digest or by id. The email-to-me action looks up an item and its detail and hands title, source
 * URL, excerpt and section name to EmailToMeHelper.sendEmail. SaveItem and SaveItemWithDigest call
 * onEmailToMe from their dialog listeners and use isItemSaved to build that dialog.
 */
package com.renravel.commands.saveditem;

import android.content.Context;

import com.renravel.corelib.RenravelActivityBase;
import com.renravel.corelib.RenravelApplicationBase;
import com.renravel.database.DatabaseManager;
import com.renravel.killerbunny.commands.CommandWithItemProvider;
import com.renravel.killerbunny.data.ContentDAO;
import com.renravel.killerbunny.data.DetailItem;
import com.renravel.killerbunny.data.DetailObject;
import com.renravel.killerbunny.data.SavedItemDAO;
import com.renravel.saving.EmailToMeHelper;
import com.renravel.zbi.webplayer.command.MissingArgumentException;

import java.util.Map;

public class Utility {

	/**
	 * An item counts as saved when loadItemByDigest returns a row; no row gives false.
	 */
	public static boolean isItemSaved(String digest, Context context) {
		DetailItem savedItem = SavedItemDAO.loadItemByDigest(digest,
				(RenravelApplicationBase) context.getApplicationContext());
		if (savedItem == null) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Same test as the digest version, but done through SavedItemDAO.loadItem with the numeric id.
	 */
	public static boolean isItemSaved(int itemId, Context context) {
		DetailItem savedItem = SavedItemDAO.loadItem(itemId, (RenravelApplicationBase) context.getApplicationContext());
		if (savedItem == null) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Accepts either an id or a digest and needs at least one of them, plus a non-empty requestId.
	 */
	public static void onEmailToMe(Map<String, Object> params,
			CommandWithItemProvider provider, Context context)
			throws MissingArgumentException {
		String requestId = (String) params.get("requestId");
		if (requestId == null || requestId.equals("")) {
			throw new MissingArgumentException(
					"You must specify param: requestId");
		}

		int itemId = 0;
		if (params.get("id") != null) {
			itemId = (Integer) params.get("id");
		}
		String digest = (String) params.get("digest");

		// An id of 0 counts as absent, so {id: 0} with no digest throws, while {id: 0, digest:
		// "abc"} is accepted.
		if (params.get("id") == null || itemId == 0) {
			if (digest == null) {
				throw new MissingArgumentException(
						"You must specify param: id or digest");
			}
		}

		RenravelApplicationBase renravelApplication = (RenravelApplicationBase) context
				.getApplicationContext();
		DatabaseManager dbMgr = renravelApplication.getDatabaseManager();
		DetailItem item = null;
		DetailObject detailObject = null;
		// When both an id and a digest are given, the digest wins and the id is not used for the
		// lookup.
		if (digest != null) {
			item = ContentDAO.findDetailItemByDigest(digest, dbMgr);
			if (item != null) {
				// For an item found in the content database, the detail comes from a separate
				// query; for a provider item, it is taken from the item itself.
				detailObject = ContentDAO.findDetailForItem(item, dbMgr);
			} else if (CommandWithItemProvider.getItemProvider() != null) {
				item = CommandWithItemProvider.getItemProvider()
						.getDetailItem(digest);
				detailObject = item.getDetailObj();
			}
		} else {
			item = ContentDAO.findDetailItemByPk(itemId, dbMgr);
			if (item != null) {
				detailObject = ContentDAO.findDetailForItem(item, dbMgr);
			} else if (CommandWithItemProvider.getItemProvider() != null) {
				item = CommandWithItemProvider.getItemProvider().getDetailItem(
						itemId);
				detailObject = item.getDetailObj();
			}
		}

		// If neither source yields an item, no email is sent and no error is raised.
		if (item != null) {
			// The context must be a RenravelActivityBase here, since the section name is read from
			// it.
			EmailToMeHelper.sendEmail(context, item.getTitle(),
					detailObject.sourceUrl, detailObject.excerpt,
					((RenravelActivityBase) context).getSectionName());
		}
	}
}
