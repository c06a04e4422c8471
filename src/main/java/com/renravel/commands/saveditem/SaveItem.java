/*
 * Entry point for saving an item from the web side. A digest in the arguments sends the call to
 * SaveItemWithDigest. Otherwise the numeric id path saves at once through SaveItemInternal, or,
 * when email-to-me is enabled and has an address, shows a dialog whose listeners either email the
 * item with Utility.onEmailToMe or save it.
 */
package com.renravel.commands.saveditem;

import android.content.Context;
import android.util.Log;
import android.view.View;

import com.renravel.corelib.RenravelApplicationBase;
import com.renravel.database.DatabaseManager;
import com.renravel.killerbunny.commands.CommandWithItemProvider;
import com.renravel.killerbunny.data.ContentDAO;
import com.renravel.killerbunny.data.DetailItem;
import com.renravel.saving.EmailToMeHelper;
import com.renravel.zbi.webplayer.command.MissingArgumentException;
import com.renravel.zbi.webplayer.command.interfaces.Executable;

import java.util.Map;

public class SaveItem extends CommandWithItemProvider implements Executable {

	private static final String TAG = SaveItem.class.getSimpleName();
	/**
	 * Holds this command so the anonymous listeners can pass it on, since inside them this refers
	 * to the listener.
	 */
	private CommandWithItemProvider provider = this;

    @Override
	public void execute(final Map<String, Object> arguments, final Context context) {
		String digest = (String) arguments.get("digest");
		// The digest route takes priority: if both digest and id are given, the id is not used
		// here.
		if (digest != null) {
			new SaveItemWithDigest().execute(arguments, context);
		} else {
			// Without a digest, the id must be present as an Integer.
			int id = (Integer) arguments.get("id");
			// The dialog is skipped when the feature is off or no address is stored, so the save
			// then happens at once.
			if (!EmailToMeHelper.isEmailToMeEnabled(context)
					|| EmailToMeHelper.getEmailAddress(context) == null) {
				try {
					// MissingArgumentException is logged rather than thrown because this execute
					// declares no checked exceptions.
					new SaveItemInternal().execute(arguments, context);
				} catch (MissingArgumentException e) {
					Log.w(TAG, "unable to save", e);
				}
				return;
			}

			RenravelApplicationBase renravelApplication = (RenravelApplicationBase) context.getApplicationContext();
			DatabaseManager dbMgr = renravelApplication.getDatabaseManager();
			DetailItem item = ContentDAO.findDetailItemByPk(id, dbMgr);
			// The content table is tried first, and the shared item provider only as a fallback.
			if (item == null && sItemProvider != null) {
				item = sItemProvider.getDetailItem(id);
			}
			// The last argument is true when the item could not be found or is not yet saved; it
			// is computed now, before the user picks an option.
			EmailToMeHelper.showSaveMethodDialog(context, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						Utility.onEmailToMe(arguments, provider, context);
					} catch (MissingArgumentException e) {
						Log.w(TAG, "unable to email", e);
					}
				}
			}, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						new SaveItemInternal().execute(arguments, context);
					} catch (MissingArgumentException e) {
						Log.w(TAG, "unable to save", e);
					}
				}
			}, item == null || !Utility.isItemSaved(item.getDigest(), context));
		}
	}
}
