/*
 * Callback for a text file load: its contents or a failure.
 */
package com.renravel.corelib.ads.interfaces;

public interface AdTextfileListener {
	void onTextLoadSuccess(String contents);
	void onTextLoadFail();
}
