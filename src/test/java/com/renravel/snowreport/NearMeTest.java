/*
 * Checks the near-me button on the top region list: it turns a device location into a list of
 * nearby resorts, sorted nearest first. The location manager's shadow switches providers on and
 * off and feeds fixes, so the test controls what the screen receives. Three cases follow: no
 * provider is on, a GPS fix arrives, and a fix arrives after the screen was destroyed. In each
 * case the assertion reads whatever activity the screen starts, or the dialog it shows.
 */
package com.renravel.snowreport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLocationManager;

/** "Near me": the device location picks the resorts around it, nearest first; without a location the user is told. */
@RunWith(RobolectricTestRunner.class)
public class NearMeTest {

	@After
	public void tearDown() throws Exception {
		AppRun.stopServer();
	}

	@Test
	public void nearMeListsResortsByDistance() throws Exception {
		AppRun.startServer();
		LoadingScreenActivity loading = AppRun.launch(new Intent(RuntimeEnvironment.getApplication(), LoadingScreenActivity.class));
		AppRun.waitForStartedActivity(loading, 60000);
		// The shadow of the app's location manager is the single source of providers and fixes for
		// every step below.
		ShadowLocationManager device = shadowOf((LocationManager) loading.getApplicationContext().getSystemService(Context.LOCATION_SERVICE));

		ChooseResortsActivity choose = AppRun.launch(new Intent(loading, ChooseResortsActivity.class));
		ListView regions = choose.findViewById(R.id.regionList);
		// Row 0 of the top-level list carries the near-me button, so the list must be drawn before
		// it is clicked.
		AppRun.waitFor(() -> regions.getChildCount() > 0, 2000);

		// No location provider on: the user is told at once, nothing opens.
		device.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		device.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		// With both providers off the click fails at once, and the dialog is shown without any
		// wait for a fix.
		regions.getChildAt(0).findViewById(R.id.nearMeButton).performClick();
		AppRun.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 2000);
		assertEquals("Unable to determine your location. Please try again.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertNull(shadowOf(choose).getNextStartedActivity());

		// GPS on: the fix it reports (near Denver) opens the picker for that location.
		device.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		// The click comes first so that a request is already waiting when the simulated fix is
		// delivered.
		regions.getChildAt(0).findViewById(R.id.nearMeButton).performClick();
		Location denver = new Location(LocationManager.GPS_PROVIDER);
		denver.setLatitude(39.74);
		denver.setLongitude(-104.99);
		// The fix is stamped with the current time on each use, because the same Location object
		// is reused later.
		denver.setTime(System.currentTimeMillis());
		device.simulateLocation(denver);
		// Waits up to 2000 for the picker intent that the fix's callback starts.
		Intent picker = AppRun.waitForStartedActivity(choose, 2000);
		assertEquals(ResortPickerActivity.class.getName(), picker.getComponent().getClassName());

		ResortPickerActivity near = AppRun.launch(picker);
		ListView resorts = near.findViewById(R.id.resortList);
		AppRun.waitFor(() -> resorts.getChildCount() > 0, 2000);
		// Only the two resorts within reach of the fix are listed; row 0 is the nearer one, Silver
		// Basin at 60 mi against Elk Ridge at 73 mi.
		assertEquals("only the Colorado resorts are within reach", 2, resorts.getCount());
		assertEquals("Silver Basin", ((TextView) resorts.getChildAt(0).findViewById(R.id.label)).getText().toString());
		assertEquals("60 mi.", ((TextView) resorts.getChildAt(0).findViewById(R.id.distance)).getText().toString());
		assertEquals("Elk Ridge", ((TextView) resorts.getChildAt(1).findViewById(R.id.label)).getText().toString());
		assertEquals("73 mi.", ((TextView) resorts.getChildAt(1).findViewById(R.id.distance)).getText().toString());

		// The user leaves before a fix arrives: the later fix opens nothing.
		ActivityController<ChooseResortsActivity> left = AppRun.start(new Intent(loading, ChooseResortsActivity.class));
		ListView leftRegions = left.get().findViewById(R.id.regionList);
		AppRun.waitFor(() -> leftRegions.getChildCount() > 0, 2000);
		leftRegions.getChildAt(0).findViewById(R.id.nearMeButton).performClick();
		// The screen is destroyed while its request is still waiting, before any fix arrives.
		left.pause().stop().destroy();
		denver.setTime(System.currentTimeMillis());
		device.simulateLocation(denver);
		// A null result after the 1000 wait shows that the late fix started nothing.
		assertNull(AppRun.waitForStartedActivity(left.get(), 1000));
	}
}
