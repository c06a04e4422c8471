/*
 * Checks both paths of LocationCommand.getLocation. With no recent fix, a spinner dialog shows and
 * the request waits until Robolectric's shadow LocationManager reports a position. The reply then
 * carries lat and long, and the spinner closes. A second request right after is answered at once
 * with the same position.
 */
package com.renravel.commands;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.renravel.snowreport.AppRun;
import com.renravel.zbi.Page;
import com.renravel.zbi.ShadowPageWebView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

/** LocationCommand.getLocation answers with the device's position (Robolectric's location manager is the device). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPageWebView.class)
public class LocationCommandTest {

	@After
	public void tearDown() throws Exception {
		AppRun.stopServer();
	}

	@Test
	public void pageGetsTheNewFixOnlyThenTheRecentOneAtOnce() throws Exception {
		Page.startApp();
		Page page = Page.open();
		// The shadow of this manager is what hands the simulated fix to the command's listener.
		LocationManager lm = (LocationManager) page.host.getSystemService(Context.LOCATION_SERVICE);

		// no recent fix: a spinner shows until the device reports one
		page.exec("LocationCommand.getLocation", "{\"requestId\":\"loc1\"}");
		// The latest dialog is the spinner the command opened while it waits for a fix.
		Dialog spinner = ShadowDialog.getLatestDialog();
		assertTrue(spinner.isShowing());
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(40.5884);
		fix.setLongitude(-111.6386);
		fix.setTime(System.currentTimeMillis());
		// Delivers the fix to whatever the command registered with lm; this is what answers the
		// pending loc1 request.
		shadowOf(lm).simulateLocation(fix);
		List<String> answers = page.answers("loc1");
		// Exactly one reply for loc1; two would mean the request was answered both before and
		// after the fix.
		assertEquals("one answer, the position: " + answers, 1, answers.size());
		JsonObject position = JsonParser.parseString(Page.payload(answers.get(0))).getAsJsonObject();
		// A delta of 0 demands the exact coordinates that were simulated.
		assertEquals(40.5884, position.get("lat").getAsDouble(), 0);
		assertEquals(-111.6386, position.get("long").getAsDouble(), 0);
		assertFalse(spinner.isShowing());

		// a recent fix is answered at once
		page.exec("LocationCommand.getLocation", "{\"requestId\":\"loc2\"}");
		// A timeout of 0 means the answer must already be there when exec returns, since the fix
		// just reported is still recent.
		assertEquals(position, JsonParser.parseString(Page.payload(page.answer("loc2", 0))).getAsJsonObject());
	}
}
