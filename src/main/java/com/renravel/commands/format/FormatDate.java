/*
 * Formats a time given in seconds with the app's shared date format and returns the text to the
 * page through sendStringToWeb, under an empty name and the caller's request id.
 */
package com.renravel.commands.format;

import android.content.Context;

import com.renravel.killerbunny.KillerBunny;
import com.renravel.zbi.ZBi;
import com.renravel.zbi.webplayer.command.MissingArgumentException;
import com.renravel.zbi.webplayer.command.interfaces.Executable;

import java.util.Date;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class FormatDate implements Executable {

	@Override
	public void execute(Map<String, Object> params, Context applicationContext) throws Exception {
		String requestId = (String) params.get("requestId");
		if (requestId == null || requestId.equals("") ) {
			throw new MissingArgumentException("You must specify param: requestId");
		}
		Integer input = (Integer)params.get("time");
		if (input == null) {
			throw new MissingArgumentException("You must specify param: time");
		}
		// The page sends seconds but Date wants milliseconds, so a time of 60 becomes 60000 ms,
		// one minute after the epoch.
		Date date = new Date(TimeUnit.SECONDS.toMillis(input));
		ZBi.getInstance().getClientToWebManager().sendStringToWeb("", requestId, KillerBunny.getDateFormatOutput().format(date) );
	}
}
