/*
 * Contract for an action that receives parsed arguments and a context and may throw any exception.
 */
package com.renravel.zbim.zbicommon.webplayer.command.interfaces;

import android.content.Context;

import java.util.Map;

public interface Executable {
    public void execute(Map<String, Object> arguments, Context context)
            throws Exception;
}
