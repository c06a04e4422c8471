/*
 * Shows a native alert dialog built from the web-supplied `title`, `body` and `buttons` and
 * reports back which button was pressed. Missing params answer `IncorrectParams` before any dialog
 * is built. The reply arrives later from the button listeners: a press sends the button's label as
 * JSON through `getButtonJSON`, and cancelling sends `UserAborted`. So the callback is not sent
 * from `execute` itself.
 */
package com.renravel.zbi.commands.nativeui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;

import com.renravel.zbi.ZBi;
import com.renravel.zbi.commands.errors.GenericError;
import com.renravel.zbi.webplayer.command.MissingArgumentException;
import com.renravel.zbi.webplayer.command.interfaces.Executable;

import java.util.HashMap;
import java.util.Map;

public class ShowDialog implements Executable {
	private final static String TAG = ShowDialog.class.getSimpleName();
	
	@Override
	public void execute(Map<String, Object> params, Context activity) throws MissingArgumentException {
		final String requestId = (String) params.get("requestId");
		Log.d(TAG, "Recieved callback 'requestId': " + requestId);		
		if ( requestId == null ) {
			throw new MissingArgumentException("You must specify param: requestId");
		}
		
		// Only null is rejected for `title` and `body`; empty strings pass and give a blank title
		// or message.
		final String title = (String) params.get("title");
		if (title == null) {
			Log.w(TAG, "Recieved param 'title': null");
			ZBi.getInstance().sendClientErrorCallback(requestId, GenericError.IncorrectParams);

		} else {
			
			final String body = (String) params.get("body");
			if (body == null) {
				Log.w(TAG, "Recieved param 'body': null");
				ZBi.getInstance().sendClientErrorCallback(requestId, GenericError.IncorrectParams);

			} else {
				
				// At least one button label is needed; labels after the third are ignored because
				// only positive, negative and neutral slots exist.
				final Object[] buttons = (Object[]) params.get("buttons");
				if (buttons == null || buttons.length == 0) {
					Log.w(TAG, "Recieved param 'buttons': null or empty");
					ZBi.getInstance().sendClientErrorCallback(requestId, GenericError.IncorrectParams);
										
				} else {
					Log.d(TAG, "Constructing dialog!");
					Log.d(TAG, "Constructing dialog (requestId): " + requestId);
					Log.d(TAG, "Constructing dialog (title): " + title);
					Log.d(TAG, "Constructing dialog (body): " + body);
					Log.d(TAG, "Constructing dialog (buttons): " + buttons.length);

					// The context must be able to show windows, such as an `Activity`, or `show()`
					// fails.
					AlertDialog.Builder builder = new AlertDialog.Builder(activity);
					builder.setTitle(title);
					builder.setMessage(body);
					// The dialog is cancelable; dismissing it with back answers UserAborted.
					builder.setCancelable(true);
					// Cancelling and pressing a button are separate paths, and each path sends its
					// own callback.
					builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface dialog) {
							ZBi.getInstance().sendClientErrorCallback(requestId, GenericError.UserAborted);
						}
					});
					
					if (buttons != null) {
						// Label order maps to slots: the first label is positive, the second
						// negative, the third neutral. Each listener captures its own index so it
						// reports its own label.
						builder.setPositiveButton( (String)buttons[0],
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										// Dismissing first closes the dialog before the reply goes
										// to the web side.
										dialog.dismiss();
										String json = getButtonJSON((String) buttons[0]);
										// With buttons ["OK","Cancel"], pressing OK sends
										// {"pressedButtonLabel":"OK"} under `requestId`.
										ZBi.getInstance().sendClientCallback(requestId, json, "Unable to send button label to web");
									}
								}
                        );
        		
						if ( buttons.length > 1 ) {
							builder.setNegativeButton( (String)buttons[1],
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int id) {
											dialog.dismiss();
											String json = getButtonJSON((String) buttons[1]);
											ZBi.getInstance().sendClientCallback(requestId, json, "Unable to send button label to web");
										}
									}
								);
						}
        		
						if ( buttons.length > 2 ) {
							builder.setNeutralButton( (String)buttons[2],
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int id) {
											dialog.dismiss();
											String json = getButtonJSON((String) buttons[2]);
											ZBi.getInstance().sendClientCallback(requestId, json, "Unable to send button label to web");
										}
									}
								);
						}
					}
					// Building and showing happen here on the caller's thread, so `execute` must
					// be called where UI work is allowed.
					final AlertDialog alert = builder.create();
					alert.show();
				}
			}
		}
	}
	
	
	/**
	 * Wraps one label in a single-key map and serialises it with the shared `ZBi.Gson_Parser`, so
	 * all three buttons produce the same reply shape.
	 */
	private String getButtonJSON(String buttonLabel) {
		Map<String, Object> pairs = new HashMap<String, Object>();
		pairs.put("pressedButtonLabel", buttonLabel);
		
		// need to have the respond in the form {"pressedButtonLabel": "Cancel"}
		String json = ZBi.Gson_Parser.toJson(pairs);
		return json;
	}
	
}
