package com.renravel.zbim;

/**
 * This enumeration is used to set the overall coloring of the ZBiM Content Hub.
 */
public enum ZBiMColorScheme {
    /**
     * Default dark color scheme.
     */
    Dark,

    /**
     * Default light color scheme.
     */
    Light
}
