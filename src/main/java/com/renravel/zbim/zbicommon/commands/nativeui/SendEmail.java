package com.renravel.zbim.zbicommon.commands.nativeui;

import android.content.Context;
import android.content.Intent;
import android.text.Html;

import com.renravel.zbim.zbicommon.webplayer.command.MissingArgumentException;
import com.renravel.zbim.zbicommon.webplayer.command.interfaces.Executable;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Opens an email client app with the information passed in here pre-populated.
 */
public class SendEmail implements Executable {

	private static final Logger logger = LoggerFactory.getLogger(SendEmail.class);
	
	/**
	 * @param recipients Array of recipients. Falls back to the deprecated 'to' param when missing.
	 * @param body Body of the email, as HTML.
	 * @param subject Subject of the email to be sent.
	 * <br><br>
	 * <br> Returns no object.
	 * @throws MissingArgumentException 
	 */
	@Override
	public void execute(Map<String, Object> params, Context context) throws MissingArgumentException {
		String requestId = (String) params.get("requestId");
		logger.debug("Received callback 'requestId': {}", requestId);
		if (requestId == null) throw new MissingArgumentException("You must specify param: requestId");
		
		String[] recipientsArray = (String[]) params.get("recipients");
		if (recipientsArray == null) {
			String recipient = (String) params.get("to");
			if (recipient != null && recipient.length() > 0) {
				logger.warn("sendEmail's 'to' parameter has been deprecated.");
				recipientsArray = new String[] { recipient };
			}
		}
		String body = (String) params.get("body");
		String subject = (String) params.get("subject");
		
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("message/rfc822");
		if (recipientsArray != null && recipientsArray.length > 0) {
			intent.putExtra(Intent.EXTRA_EMAIL, recipientsArray);
		}
		if (subject != null && subject.length() > 0) {
			intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		}
		if (body != null && body.length() > 0) {
			intent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(body));
		}
		context.startActivity(Intent.createChooser(intent, "Email:"));
	}
}
