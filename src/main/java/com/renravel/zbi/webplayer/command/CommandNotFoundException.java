/*
 * Checked exception that carries an optional message and pins its serial version for
 * serialization.
 */
package com.renravel.zbi.webplayer.command;

public class CommandNotFoundException extends Exception {
    private static final long serialVersionUID = -7272154866242244075L;

    public CommandNotFoundException() {
        super();
    }

    public CommandNotFoundException(String message) {
        super(message);
    }

}
