/*
 * Holds one IAdManager in a public static field that any code may set or read.
 */
package com.renravel.corelib.ads;

import com.renravel.corelib.ads.interfaces.IAdManager;

public class AdManagerAbstractor {
    public static IAdManager manager;
}
