/*
 * Writes a message sent by web content to the error log; the request must carry a non-empty "args"
 * string, otherwise a MissingArgumentException is thrown and nothing is logged.
 */
package com.renravel.zbim.zbicommon.commands.debugconsole;

import android.content.Context;

import com.renravel.zbim.zbicommon.webplayer.command.MissingArgumentException;
import com.renravel.zbim.zbicommon.webplayer.command.interfaces.Executable;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Error implements Executable {

	private static final Logger logger = LoggerFactory.getLogger(Error.class);
	
	@Override
	public void execute(Map<String, Object> params, Context context) throws MissingArgumentException {
		String args = (String) params.get("args");
		// An absent or empty "args" both count as missing; this command reads no requestId and
		// sends no reply to the client.
		if (args == null || args.equals("")) throw new MissingArgumentException("You must specify param: args");
		
		logger.error("Error: {}", args);
	}

}
