package com.renravel.zbim.zbicommon.commands.nativeui;

import android.content.Context;
import android.content.Intent;

import com.renravel.zbim.zbicommon.ZBi;
import com.renravel.zbim.zbicommon.webplayer.command.MissingArgumentException;
import com.renravel.zbim.zbicommon.webplayer.command.interfaces.Executable;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Opens an SMS MMS client and pre-populates the recipients and the text message body.
 */
public class SendSMS implements Executable {

	private static final Logger logger = LoggerFactory.getLogger(SendSMS.class);

	/**
	 * @param recipients Array of recipients.
	 * @param body Body of the message.
	 * <br><br>
	 * <br> Returns no object. Calls you with no params when the client was opened.
	 * @throws MissingArgumentException 
	 */
	@Override
	public void execute(Map<String, Object> params, Context context) throws MissingArgumentException {
		String requestId = (String) params.get("requestId");
		logger.debug("Received callback 'requestId': {}", requestId);
		if (requestId == null) throw new MissingArgumentException("You must specify param: requestId");

		Object[] recipientsArray = (Object[]) params.get("recipients");
		String body = (String) params.get("body");

		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setType("vnd.android-dir/mms-sms");
		if (recipientsArray != null && recipientsArray.length > 0) {
			StringBuffer recipients = new StringBuffer();
			for (Object recipient : recipientsArray) {
				recipients.append((String) recipient);
				recipients.append(";");
			}

			intent.putExtra("address", recipients.toString());
		}
		if (body != null && body.length() > 0) {
			intent.putExtra("sms_body", body);
		}
		context.startActivity(intent);

		ZBi.getInstance().sendClientCallback(requestId, null, null);
	}
}
