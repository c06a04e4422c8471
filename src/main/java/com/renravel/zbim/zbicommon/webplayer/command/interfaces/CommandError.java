/*
 * Contract for an error that exposes an integer code, a message and a string form.
 */
package com.renravel.zbim.zbicommon.webplayer.command.interfaces;

public interface CommandError {
    public Integer getCode();

    public String getMessage();

    public String toString();
}
