/*
 * Closes the current activity when the web page asks to go back, ignoring all parameters and the
 * passed context.
 */
package com.renravel.commands.nativeui;

import android.content.Context;

import com.renravel.killerbunny.commands.CommandWithItemProvider;
import com.renravel.zbi.webplayer.command.interfaces.Executable;

import java.util.Map;

public class Back extends CommandWithItemProvider implements Executable {

	@Override
	public void execute(Map<String, Object> params, Context context)
			throws Exception {
		getActivity().finish();
		
	}
}
