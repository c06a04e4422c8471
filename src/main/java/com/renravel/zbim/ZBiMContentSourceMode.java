package com.renravel.zbim;

/**
 * This enumeration is used to set the content sources used when presenting data
 * from the current Contenthub.
 */
public enum ZBiMContentSourceMode {

    /**
     * Only local content is used.
     */
    LocalContentOnly,

    /**
     * External content is allowed.
     */
    ExternalContentAllowed
}
