/*
 * Logging contract: errors and warnings tagged by method, plus plain info messages.
 */
package com.renravel.zbim.logging;

public interface ZBiMLogging {
    void error(String method, String error);
    void warning(String method, String warning);
    void info(String info);
}
