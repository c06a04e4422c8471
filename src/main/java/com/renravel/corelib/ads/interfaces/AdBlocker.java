/*
 * Exposes a settable, readable boolean that switches ad update blocking.
 */
package com.renravel.corelib.ads.interfaces;

public interface AdBlocker {
	void setBlockAdUpdates(boolean block);
	boolean getBlockAdUpdates();
}
