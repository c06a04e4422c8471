/*
 * Writes the client's args string to the Android log at debug level. A null or empty args throws
 * MissingArgumentException and nothing is logged.
 */
package com.renravel.zbi.commands.debugconsole;

import android.content.Context;

import com.renravel.zbi.commands.Param;
import com.renravel.zbi.webplayer.command.MissingArgumentException;
import com.renravel.zbi.webplayer.command.interfaces.Executable;

import java.util.Map;

public class Log implements Executable {

    private static final String TAG = Log.class.getSimpleName();

    public void execute(Map<String, Object> arguments, Context context) throws MissingArgumentException {
        String args = (String) arguments.get(Param.ARGS);
        if (args == null || args.equals("")) {
            throw new MissingArgumentException("You must specify param: " + Param.ARGS);
        } else {
            // The platform logger must be fully qualified because this class's own name, Log,
            // shadows it.
            android.util.Log.d(TAG, "Log: " + args);
        }
    }
}
