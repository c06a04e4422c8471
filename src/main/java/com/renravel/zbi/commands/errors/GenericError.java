/*
 * Enumerates the error kinds that commands report to the web client, each carrying a fixed message
 * and numeric code exposed through the CommandError interface.
 */
package com.renravel.zbi.commands.errors;

import com.renravel.zbi.webplayer.command.interfaces.CommandError;

@SuppressWarnings("javadoc")
public enum GenericError implements CommandError {

    Unknown                 ("Unknown error",                                   1),
    UserAborted             ("User aborted action",                             2),
    Timeout                 ("Command timed out",                               3),
    FeatureNotSupported     ("Not supported; OS, application, or device",       4), // platform error
    FeatureDenied           ("Feature is supported but user denied access",     5),
    FeatureNotImplemented   ("The command or method not found",                 6),
    IncorrectParams         ("Missing or empty parameter",                      7),
    HTTPResponse            ("HTTP response error",                             8),
    /**
     * Codes 1 to 9 are explicit constructor arguments, not ordinals, so reordering or inserting
     * constants leaves existing codes unchanged.
     */
    NetworkNotAvailable     ("Network not available",                           9);

    public final String message;
    public final Integer code;

    GenericError(String message, Integer code) {
        this.message = message;
        this.code = code;
    }

    @Override
    public String getMessage() {
        return message;
    }

    @Override
    public Integer getCode() {
        return code;
    }

    @Override
    public String toString() {
        // Returns the constant name, so IncorrectParams prints as "IncorrectParams", not as its
        // message "Missing or empty parameter".
        return this.name();
    }

}
