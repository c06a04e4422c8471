/*
 * Opens a URL sent from web content in whatever native activity handles it, or in the in-app
 * browser when nothing else does. After checking `requestId`, `url` and network access, it walks
 * the routes from `Routes.getRoutesSet()` and launches the intent of the first matching route that
 * starts. If none starts, it opens `MicrositeActivity` with the URL. Every outcome after the
 * `requestId` check answers through `ZBi` under that `requestId`.
 */
package com.renravel.zbi.commands.nativeui;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.renravel.zbi.Routes;
import com.renravel.zbi.ZBi;
import com.renravel.zbi.activities.MicrositeActivity;
import com.renravel.zbi.commands.errors.GenericError;
import com.renravel.zbi.utilities.NetworkUtility;
import com.renravel.zbi.utilities.ParamUtility;
import com.renravel.zbi.webplayer.command.MissingArgumentException;
import com.renravel.zbi.webplayer.command.interfaces.Executable;
import com.renravel.zbi.webplayer.interfaces.Route;

import java.util.Map;
import java.util.Vector;

public class OpenExternalLink implements Executable {
	private final static String TAG = OpenExternalLink.class.getSimpleName();
	
	@Override
	public void execute(Map<String, Object> params, Context activity) throws MissingArgumentException {
		// All replies are keyed by `requestId`, so without it the method throws instead of
		// answering.
		String requestId = (String) params.get("requestId");
		Log.d(TAG, "Recieved callback 'requestId': " + requestId);		
		if (requestId == null) {
			throw new MissingArgumentException("You must specify param: requestId");
		}
		
		// parse message params
		String url = (String) params.get("url");
		// A null, empty or rejected URL answers `IncorrectParams` and launches nothing.
		if (url == null || url.length() < 1 || !ParamUtility.isValidUrl(url)) {
			Log.w(TAG, "Recieved param 'url': null");
			ZBi.getInstance().sendClientErrorCallback(requestId, GenericError.IncorrectParams);

		} else {
														
			// Stays false unless a route's activity started; this decides whether the in-app
			// browser fallback runs.
			boolean sucess = false;
			
			// When offline, the request answers `NetworkNotAvailable` and neither routes nor the
			// fallback are tried.
			if (NetworkUtility.isNetworkConnectionAvailable()) {
				
				Vector<Route> routes = Routes.getRoutesSet();
				// Routes are tried in set order, and `break` stops at the first one whose activity
				// starts, so only one activity and one success callback result.
				for (Route route: routes) {
					
					if (route.matchesScheme(url)) {
						try {
							activity.startActivity(route.getIntent(url));
							// Reached only if `startActivity` did not throw; on
							// `ActivityNotFoundException` the loop goes on to later matching
							// routes.
							ZBi.getInstance().sendClientCallback(requestId, null, null);
							sucess = true;
							break;
						} catch (ActivityNotFoundException e) {
							// there was an error getting the  intent for that scheme. Try another route
							Log.e(TAG, "Error executing route for url" + url, e);
						}
						
					}
				}
				
				// if do not have a route for the url try to load it in internal browser
				if(!sucess){												
	                // Runs when no route matched or every matching route failed to start.
	                Intent browser = new Intent(activity, MicrositeActivity.class);
	                browser.putExtra(MicrositeActivity.EXTRA_URI, Uri.parse(url));

	                activity.startActivity(browser);
	                
					ZBi.getInstance().sendClientCallback(requestId, null, null);
	            }
				
			} else {
				// not network
				Log.w(TAG, "Network not available");
				ZBi.getInstance().sendClientErrorCallback(requestId, GenericError.NetworkNotAvailable);
			}
		}
	}
	
}
