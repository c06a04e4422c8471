/*
 * Reports whether the device has a network that is connected or connecting. It reaches the system
 * connectivity service through the context of the shared ZBi web view. When there is no web view,
 * it answers false without asking the system.
 */
package com.renravel.zbim.zbicommon.utilities;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.State;

import com.renravel.zbim.zbicommon.ZBi;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NetworkUtility {
	
	private static final Logger logger = LoggerFactory.getLogger(NetworkUtility.class);

	/**
	 * Checks if there is a network connection
	 */
	public static boolean isNetworkConnectionAvailable() {
		boolean validNetwork = false;
		if (ZBi.getInstance().getWebView() == null) {
			return validNetwork;
		}
		ConnectivityManager cm = (ConnectivityManager) ZBi.getInstance().getWebView().getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getActiveNetworkInfo();
		if (ni != null) {
			State network = ni.getState();
			// CONNECTING counts as available, so true can come back before traffic can flow; every
			// other state leaves false.
			if (network == State.CONNECTED || network == State.CONNECTING) {
				validNetwork = true;
			}
			logger.debug("isNetworkConnectionAvailable: {}", validNetwork);
		} else {
			logger.debug("isNetworkConnectionAvailable: null (false)");
		}
		return validNetwork;
	}

}
