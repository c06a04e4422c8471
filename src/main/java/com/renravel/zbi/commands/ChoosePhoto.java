/*
 * Command handler that accepts the argument map and context and performs no action when executed.
 */
package com.renravel.zbi.commands;

import android.content.Context;

import com.renravel.zbi.webplayer.command.interfaces.Executable;

import java.util.Map;

public class ChoosePhoto implements Executable {
    public void execute(Map<String, Object> arguments, Context context) throws Exception {
    }

}
