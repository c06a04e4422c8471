/*
 * Reports whether the active network is connected or connecting, using the WebView held by the ZBi
 * singleton as its source of a Context; with no WebView it answers false.
 */
package com.renravel.zbi.utilities;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;
import android.webkit.WebView;

import com.renravel.zbi.ZBi;

public class NetworkUtility {

	private static final String TAG = NetworkUtility.class
			.getSimpleName();

	public static boolean isNetworkConnectionAvailable() {
		final ZBi mZBi = ZBi.getInstance();

		final WebView webView = mZBi.getWebView();
		
		if(webView == null) {
			Log.d(TAG, "ZBi.getInstance().getWebView() is null. No webview associated. Can not verify Internet Connection.");
			return false;
		}
		
		final ConnectivityManager connMgr = (ConnectivityManager) webView.getContext().getSystemService(
				Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
		boolean result = false;

		// Any NullPointerException while reading the network state turns into false.
		try {
			if (networkInfo == null) {

				Log.d(TAG, "isNetworkConnectionAvailable: null (false)");
				result = false;
			} else {
				NetworkInfo.State network = networkInfo.getState();
				// CONNECTING counts as available, so a network that is still coming up already
				// returns true.
				result = network == NetworkInfo.State.CONNECTED
						|| network == NetworkInfo.State.CONNECTING;
				Log.d(TAG, "isNetworkConnectionAvailable: " + result);
			}
		} catch (NullPointerException ex) {
			Log.d(TAG, "Can not verify Internet Connection.");
			result = false;
		}

		return result;
	}
}
