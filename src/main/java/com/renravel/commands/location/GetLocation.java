package com.renravel.commands.location;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;

import com.renravel.killerbunny.utilities.LocationHelper;
import com.renravel.zbi.ZBi;
import com.renravel.zbi.webplayer.command.MissingArgumentException;
import com.renravel.zbi.webplayer.command.interfaces.Executable;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

/**
 * Replies with {lat, long}, using a cached fix when one exists and otherwise waiting for a new one
 * behind a cancellable spinner.
 */
public class GetLocation implements Executable {

	@Override
	public void execute(Map<String, Object> args, final Context context)
			throws MissingArgumentException {

		// get the requestId off the arguments
		final String requestId = (String) args.get("requestId");
		if (requestId == null || requestId.equals("")) {
			throw new MissingArgumentException(
					"You must specify param: requestId");
		}

		// try to get our location info
		Location loc = LocationHelper.getLocation(context);
		
		// A cached location is sent at once, so no dialog or helper is created.
		if (loc != null) {
			// great, we already got it. Send it back to the client.
			sendLocationInfoToWeb(loc, requestId);
		} else {
			// get our location the hard way. This requires us to setup the
			// locationHelper, show a progress dialog, wait for a result...
			final LocationHelper helper = new LocationHelper();

			// show an indeterminate spinner for the user. The user should be
			// able to cancel it.
			final ProgressDialog dialog = ProgressDialog.show(context, "",
					"Acquiring location. Please wait...", true);
			// Cancelling lets the user abandon the wait; the cancel listener stops the helper and
			// sends a null result.
			dialog.setCancelable(true);
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					// if user canceled the request, clear the pending
					// acquisition task
					helper.clearAcquisitionTask();
					// return null to the web
					sendLocationInfoToWeb(null, requestId);
				}
			});
			dialog.show();			
			
			// actually get our location
			LocationHelper.LocationResult locationResult = new LocationHelper.LocationResult() {
				@Override
				public void gotLocation(Location location) {
					// dismiss, not cancel: the cancel listener would answer the page with null too
					dialog.dismiss();
					// send the info to the web
					sendLocationInfoToWeb(location, requestId);
				}

				@Override
				public void onTimeout() {
					dialog.cancel();
					// On timeout no callback is sent to the web here; the user only sees the
					// alert.
					showTimeoutDialog(context);
				}
			};
			helper.init(context, locationResult);
		}

	}// end execute

	/**
	 * This alert is informational only, and its OK button does nothing but close it.
	 */
	private void showTimeoutDialog(Context context) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage(
				"Unable to acquire your location. Please try entering your postal code.")
				.setCancelable(false)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						return;
					}
				});

		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * A null location is reported through the client callback as an error message, not as a data
	 * object.
	 */
	private void sendLocationInfoToWeb(Location loc, String requestId) {

		// send a structure to the web with the coordinate data
		if (loc == null) {
			ZBi.getInstance().sendClientCallback(requestId, null,
					"Unable to get location info");
		} else {
			HashMap<String, Object> data = new HashMap<String, Object>();
			data.put("lat", loc.getLatitude());
			data.put("long", loc.getLongitude());
			try {
				ZBi.getInstance()
						.getClientToWebManager()
						.sendObjectToWeb("getLocation", requestId, data );
			} catch (UnsupportedEncodingException e) {
				// If encoding fails, a null primitive is sent so that the request still gets a
				// reply.
				ZBi.getInstance().getClientToWebManager()
						.sendPrimitiveToWeb("getLocation", requestId, null);
			}
		}
	}
}
