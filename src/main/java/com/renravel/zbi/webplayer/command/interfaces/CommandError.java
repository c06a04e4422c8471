/*
 * Exposes a numeric code and message describing a failed command.
 */
package com.renravel.zbi.webplayer.command.interfaces;

public interface CommandError {

    public Integer getCode();

    public String getMessage();

    @Override
    public String toString();
}
