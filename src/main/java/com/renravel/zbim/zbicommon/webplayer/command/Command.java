/*
 * Holds one action name, its arguments and an Android context, all set through chained setters. On
 * execute it resolves the action to an Executable from the ZBi registries and runs it.
 */
package com.renravel.zbim.zbicommon.webplayer.command;

import android.content.Context;

import com.renravel.zbim.zbicommon.ZBi;
import com.renravel.zbim.zbicommon.webplayer.command.interfaces.Executable;

import java.util.HashMap;

public class Command {
    private String action;
    private HashMap<String, Object> arguments;
    /**
     * Set on each execute call from the registry lookup, not by any setter.
     */
    private Executable executable;
    private Context context;

    public void execute() throws IllegalAccessException,
            InstantiationException, CommandNotFoundException, Exception {
        final ZBi zbi = ZBi.getInstance();

        // Check registry for overriden commands first.
        if (zbi.getInternalRegistry().hasRegisteredCommandForAction(action)) {
            // The general registry is asked only when the internal one lacks the action. The cast
            // throws ClassCastException if the registry returns something that is not an
            // Executable.
            executable = (Executable) zbi.getInternalRegistry().getCommandForAction(action);
        } else {
            executable = (Executable) zbi.getRegistry().getCommandForAction(action);
        }

        // Arguments and context pass through unchanged; the context is null when the factory was
        // built without one.
        executable.execute(arguments, context);
    }

    public HashMap<String, Object> getArguments() {
        return arguments;
    }

    public Command setArguments(HashMap<String, Object> arguments) {
        this.arguments = arguments;
        return this;
    }

    public String getAction() {
        return action;
    }

    public Command setAction(String action) {
        this.action = action;
        return this;
    }

    public Context getContext() {
        return context;
    }

    public Command setContext(Context context) {
        this.context = context;
        return this;
    }
}
