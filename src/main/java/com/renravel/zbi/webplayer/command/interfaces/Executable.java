/*
 * Runs a command with its argument map and Android Context.
 */
package com.renravel.zbi.webplayer.command.interfaces;

import android.content.Context;

import java.util.Map;

public interface Executable {
    public void execute(Map<String, Object> args, Context context) throws Exception;
}
