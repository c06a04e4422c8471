/*
 * Builds an email from web-supplied recipients, subject and body and shows the system chooser so
 * the user picks a mail app. Each field is added to the intent only when present and non-empty.
 */
package com.renravel.zbi.commands.nativeui;

import android.content.Context;
import android.content.Intent;
import android.text.Html;
import android.util.Log;

import com.renravel.zbi.webplayer.command.MissingArgumentException;
import com.renravel.zbi.webplayer.command.interfaces.Executable;

import java.util.Arrays;
import java.util.Map;

public class SendEmail implements Executable {
	private final static String TAG = SendEmail.class.getSimpleName();
	
	@Override
	public void execute(Map<String, Object> params, Context activity) throws MissingArgumentException {
		final String requestId = (String) params.get("requestId");
		Log.d(TAG, "Recieved callback 'requestId': " + requestId);		
		if (requestId == null) {
			throw new MissingArgumentException("You must specify param: requestId");
		}
		
		// parse message params
		// a JSON array arrives as Object[]
		Object[] list = (Object[]) params.get("recipients");
		// `Arrays.copyOf` with `String[].class` turns the JSON array into a `String[]`; a
		// non-string element throws `ArrayStoreException`.
		String[] recipients = (list == null) ? null : Arrays.copyOf(list, list.length, String[].class);
		// The older `to` param is consulted only when `recipients` is absent; an empty
		// `recipients` array skips it and adds no address.
		if (recipients == null) {
			// 'recipients' param is not set, fallback to checking 'to' param as per old spec
			String singleRecipeint = (String) params.get("to");
			if (singleRecipeint != null && singleRecipeint.length() > 0) {
				Log.w(TAG, "sendEmail's 'to' parameter has been deprecated.");
				recipients = new String[] { singleRecipeint };
			}
		}
		String body = (String) params.get("body");
		String subject = (String) params.get("subject");
		
		
		final Intent email = new Intent(android.content.Intent.ACTION_SEND);
		// The `message/rfc822` type limits the chooser to apps that handle email messages.
		email.setType("message/rfc822");
		
		if (recipients != null && recipients.length > 0) {			
			email.putExtra(android.content.Intent.EXTRA_EMAIL, recipients);
		}
		if (subject != null && subject.length() > 0) {
			email.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
		}
		if (body != null && body.length() > 0) {
			// `Html.fromHtml` turns HTML markup in the body into styled text, so tags such as
			// `<b>` become formatting rather than literal text.
			email.putExtra(android.content.Intent.EXTRA_TEXT, Html.fromHtml(body));
		}
		 
		// Wrapping the intent in a chooser asks the user for an app every time, titled "Email:".
		activity.startActivity(Intent.createChooser(email, "Email:"));
	}
}
