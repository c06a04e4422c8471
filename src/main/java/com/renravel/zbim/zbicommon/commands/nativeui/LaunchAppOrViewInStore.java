/*
 * Launches an installed app or, failing that, opens its store page, switching to the Amazon
 * parameters on Kindle Fire devices. The "Google" and "Amazon" maps and a non-empty Google
 * packageName are all required up front, even on devices that use only one set. The launch intent
 * is looked up through the PackageManager; if one exists the app starts and success is returned,
 * otherwise the network must be available and the storeKey URI is opened with ACTION_VIEW. Each
 * failure path sends a single error callback and stops.
 */
package com.renravel.zbim.zbicommon.commands.nativeui;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import com.renravel.zbim.zbicommon.ZBi;
import com.renravel.zbim.zbicommon.commands.errors.GenericError;
import com.renravel.zbim.zbicommon.utilities.NetworkUtility;
import com.renravel.zbim.zbicommon.webplayer.command.MissingArgumentException;
import com.renravel.zbim.zbicommon.webplayer.command.interfaces.Executable;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Launches an app selected by the creative, or, if the app is not installed, opens its page in the app store. Amazon devices use the Amazon parameters.
 */
public class LaunchAppOrViewInStore implements Executable {

	private static final Logger logger = LoggerFactory.getLogger(LaunchAppOrViewInStore.class);

	/**
	 * @param Google.packageName Android: ID of application to launch. <b>Required</b>
	 * @param Google.storeKey Store URI to open when the app is not installed.
	 * @param Amazon.packageName Android: ID of application to launch on Amazon devices.
	 * @param Amazon.storeKey Store URI to open on Amazon devices when the app is not installed.
	 * @throws MissingArgumentException 
	 */
	@Override
	public void execute(Map<String, Object> params, Context context) throws MissingArgumentException {
		String requestId = (String) params.get("requestId");
		logger.debug("Received callback 'requestId': {}", requestId);
		if (requestId == null) throw new MissingArgumentException("You must specify param: requestId");
		
		@SuppressWarnings("unchecked")
		Map<String, Object> google = (Map<String, Object>) params.get("Google");
		if (google == null) {
			logger.warn("Received param 'Google': null");
			ZBi.getInstance().sendClientErrorCallback(requestId, GenericError.IncorrectParams);
		}
		else {
			@SuppressWarnings("unchecked")
			Map<String, Object> amazon = (Map<String, Object>) params.get("Amazon");
			if (amazon == null) {
				logger.warn("Received param 'Amazon': null");
				ZBi.getInstance().sendClientErrorCallback(requestId, GenericError.IncorrectParams);
			}
			else {
				String packageName = (String) google.get("packageName");
				if (packageName == null || packageName.length() < 1) {
					logger.warn("Received param 'packageName': null");
					ZBi.getInstance().sendClientErrorCallback(requestId, GenericError.IncorrectParams);
				}
				else {
					// On Kindle Fire devices the Amazon packageName replaces the Google one; only
					// null is rejected here, so an empty Amazon name passes this check.
					if( useAmazonMarket() ) {
						packageName = (String) amazon.get("packageName");
						if (packageName == null) {
							logger.warn("Received param 'Amazon.packageName': null");
							ZBi.getInstance().sendClientErrorCallback(requestId, GenericError.IncorrectParams);
							return;
						}
					}
					
					PackageManager pm = context.getPackageManager();
					// Returns null when the package is not installed or has no launcher activity,
					// which sends control to the store branch.
					Intent intent = pm.getLaunchIntentForPackage(packageName);
					if ( intent != null ) {
						context.startActivity( intent );
						ZBi.getInstance().sendClientCallback(requestId, null, null);
					} else {
						// The network is checked only on the store path; launching an installed
						// app needs none.
						if ( !NetworkUtility.isNetworkConnectionAvailable() ) {
							logger.warn("Network not available");
							ZBi.getInstance().sendClientErrorCallback(requestId, GenericError.NetworkNotAvailable);
							return;
						}
						
						String storeLocation = (String) google.get("storeKey");
						// On Kindle Fire devices the Amazon storeKey is used even if a Google
						// storeKey was given; packageName is reassigned here but not read again.
						if ( useAmazonMarket() ) {
							storeLocation = (String) amazon.get("storeKey");
							packageName = (String) amazon.get("packageName");
						}
						if (storeLocation == null) {
							logger.warn("Received param 'storeKey': null");
							ZBi.getInstance().sendClientErrorCallback(requestId, GenericError.IncorrectParams);
							return;
						}
						
						Intent i = new Intent(android.content.Intent.ACTION_VIEW);
						i.setData(Uri.parse(storeLocation));
						try {
							context.startActivity(i);
						} catch (android.content.ActivityNotFoundException e) {
							logger.warn("No activity found to handle store link", e);
							ZBi.getInstance().sendClientErrorCallback(requestId, GenericError.FeatureNotSupported);
							return;
						}
						ZBi.getInstance().sendClientCallback(requestId, null, null);
					}
				}
			}
		}
	}
	
	
	/**
	 * True only when MANUFACTURER is "Amazon" and MODEL is exactly "Kindle Fire" or starts with
	 * "KF", e.g. a MODEL of "KFABC"; any other Amazon device uses the Google parameters.
	 */
	private boolean useAmazonMarket() {
		boolean rval = false;
		if ( android.os.Build.MANUFACTURER.equals("Amazon") ) {
			if ( android.os.Build.MODEL.equals("Kindle Fire") || android.os.Build.MODEL.startsWith("KF") ) {
				rval = true;
			} 
		}
		return rval;
	}

}
