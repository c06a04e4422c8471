/*
 * Digest-based counterpart of SaveItem. It saves at once through SaveItemWithDigestInternal when
 * email-to-me is off or has no address; otherwise it shows the save method dialog, whose two
 * listeners either email the item or save it.
 */
package com.renravel.commands.saveditem;

import android.content.Context;
import android.util.Log;
import android.view.View;

import com.renravel.killerbunny.commands.CommandWithItemProvider;
import com.renravel.saving.EmailToMeHelper;
import com.renravel.zbi.webplayer.command.MissingArgumentException;
import com.renravel.zbi.webplayer.command.interfaces.Executable;

import java.util.Map;

public class SaveItemWithDigest extends CommandWithItemProvider implements Executable {

	private static final String TAG = SaveItemWithDigest.class.getSimpleName();
	private CommandWithItemProvider provider = this;

    @Override
	public void execute(final Map<String, Object> arguments, final Context context) {
		// Both conditions are read on every call, so a change to the email setting applies to the
		// next save.
		if (!EmailToMeHelper.isEmailToMeEnabled(context)
				|| EmailToMeHelper.getEmailAddress(context) == null) {
			try {
				// Exceptions are logged because this execute declares none.
				new SaveItemWithDigestInternal().execute(arguments, context);
			} catch (MissingArgumentException e) {
				Log.w(TAG, "unable to save", e);
			}
			return;
		}

		// Read here only to work out whether the item is already saved before the dialog is shown;
		// the listeners pass the full argument map on.
		final String digest = (String) arguments.get("digest");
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
					new SaveItemWithDigestInternal().execute(arguments, context);
				} catch (MissingArgumentException e) {
					Log.w(TAG, "unable to save", e);
				}
			}
		}, !Utility.isItemSaved(digest, context));
	}
}
