/*
 * Starts the app through its loading screen, switches both unit preferences to metric, makes Elk
 * Ridge a favourite and opens its details screen. It then checks that the WebView's URL asks for
 * cm=true and celsius=true and that the page the local server returns for that URL shows
 * centimetres and Celsius.
 */
package com.renravel.snowreport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;

import com.renravel.snowreport.utilities.FavoritesManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Resort details with Celsius and centimetres chosen in the settings: the page is asked for in metric units. */
@RunWith(RobolectricTestRunner.class)
public class ResortDetailsMetricTest {

	@After
	public void tearDown() throws Exception {
		AppRun.stopServer();
	}

	@Test
	public void metricChoiceAsksForCentimetresAndCelsius() throws Exception {
		ResortDetailsTest.loadApp();
		// commit writes synchronously, so both metric choices are stored before the details screen
		// reads them.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean(SettingsActivity.PREF_TEMP_IMPERIAL, false).putBoolean(SettingsActivity.PREF_HEIGHT_IMPERIAL, false).commit();
		// The details screen loads nothing for a resort that is not a favourite, so the favourite
		// is added before it opens.
		FavoritesManager.getSharedManager().addResortWithId(ResortDetailsTest.ELK_RIDGE);

		String url = ResortDetailsTest.loadedUrl(ResortDetailsTest.openDetails(ResortDetailsTest.ELK_RIDGE));
		assertEquals("http://127.0.0.1:8765/resort/303001?cm=true&celsius=true&version=3.4", url);
		String page = ResortDetailsTest.fetch(url);
		assertTrue(page, page.contains("<td id=\"new-snow\">15 cm</td>") && page.contains("<td id=\"temperature\">-5\u00b0C</td>"));
	}
}
