/*
 * Opens the device's messaging app with recipients and a body prefilled from web content, then
 * reports success under `requestId`. Recipients and body are each optional.
 */
package com.renravel.zbi.commands.nativeui;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.renravel.zbi.ZBi;
import com.renravel.zbi.webplayer.command.MissingArgumentException;
import com.renravel.zbi.webplayer.command.interfaces.Executable;

import java.util.Map;

public class SendSMS implements Executable {
	private final static String TAG = SendSMS.class.getSimpleName();
	
	@Override
	public void execute(Map<String, Object> params, Context activity) throws MissingArgumentException {
		final String requestId = (String) params.get("requestId");
		Log.d(TAG, "Recieved callback 'requestId': " + requestId);		
		if (requestId == null) {
			throw new MissingArgumentException("You must specify param: requestId");
		}
		
		// parse message params
		
		Object[] arr = (Object[]) params.get("recipients");
		
		String body = (String) params.get("body");
		
		Intent sms = new Intent(Intent.ACTION_VIEW);
		sms.setType("vnd.android-dir/mms-sms");
		
		// recipients are joined into a single ';'-separated address string
		if (arr != null && arr.length > 0) {
			// Example: ["123","456"] becomes "123;456;", trailing separator included. A non-string
			// element throws `ClassCastException`.
			StringBuffer addresses = new StringBuffer();
			for (Object obj : arr) {
				addresses.append((String)obj);
				addresses.append(";");
			}
			// `address` and `sms_body` are the extra keys the messaging app reads for the number
			// list and text.
			sms.putExtra("address", addresses.toString());
		}
		if (body != null && body.length() > 0) {
			sms.putExtra("sms_body", body);
		}
		 
		activity.startActivity(sms);
		
		
		// Success means only that the composer was started; whether the message is sent is not
		// known here.
		ZBi.getInstance().sendClientCallback(requestId, null, null);
	}
}
