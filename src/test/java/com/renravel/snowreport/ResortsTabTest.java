/*
 * Launches the app through its loading screen and checks the main screen's Resorts tab. With no
 * favourites it shows an empty view that leads to resort choosing. Two favourites fill the first
 * row as the resort1 and resort2 boxes, and a tap on one starts its details screen. After the unit
 * preferences change and the favourites' listeners are notified, the same boxes show metric units.
 */
package com.renravel.snowreport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.renravel.snowreport.tabs.ResortsTab;
import com.renravel.snowreport.utilities.FavoritesManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The Resorts tab: favourites in two columns with their snow report from the served database, in the units of the settings. */
@RunWith(RobolectricTestRunner.class)
public class ResortsTabTest {

	@After
	public void tearDown() throws Exception {
		AppRun.stopServer();
	}

	/**
	 * Waits up to 2 s for the list to lay out a row, then reads a text view inside one box of row
	 * 0, which holds both favourites, one per column.
	 */
	private static String text(ListView list, int box, int id) throws Exception {
		AppRun.waitFor(() -> list.getChildCount() > 0, 2000);
		return ((TextView) list.getChildAt(0).findViewById(box).findViewById(id)).getText().toString();
	}

	@Test
	public void showsFavouritesWithSnowReportAndOpensThem() throws Exception {
		AppRun.startServer();
		LoadingScreenActivity loading = AppRun.launch(new Intent(RuntimeEnvironment.getApplication(), LoadingScreenActivity.class));
		// Allows up to 60 s for the loading screen to start the main screen, which is then
		// launched.
		MainActivity main = AppRun.launch(AppRun.waitForStartedActivity(loading, 60000));
		ListView list = ((TabHost) main.findViewById(R.id.newResortsTabHost)).getCurrentView().findViewById(R.id.resorts_list_view);
		// The list's context is the tab's own activity, started by the real TabHost, so its views
		// and started intents are read from it.
		ResortsTab tab = (ResortsTab) list.getContext();

		View empty = tab.findViewById(R.id.empty);
		// With no favourites the empty view shows, and tapping it starts ChooseResortsActivity.
		assertEquals("no favourites yet", View.VISIBLE, empty.getVisibility());
		empty.performClick();
		assertEquals(ChooseResortsActivity.class.getName(), shadowOf(tab).getNextStartedActivity().getComponent().getClassName());

		FavoritesManager.getSharedManager().addResortWithId("303001"); // Elk Ridge, open
		FavoritesManager.getSharedManager().addResortWithId("802002"); // Maple Hollow, closed, not all reported
		// The tab reacts to the added favourites without a relaunch, hiding the empty view at
		// once.
		assertEquals(View.GONE, empty.getVisibility());
		assertEquals("Elk Ridge", text(list, R.id.resort1, R.id.name));
		assertEquals("new snow", text(list, R.id.resort1, R.id.description));
		assertEquals("6\"", text(list, R.id.resort1, R.id.snow));
		assertEquals("23\u00B0F", text(list, R.id.resort1, R.id.temp));
		assertEquals("base 48\"", text(list, R.id.resort1, R.id.base));
		assertEquals("12 recent", text(list, R.id.resort1, R.id.tweet_count));
		assertEquals("Maple Hollow", text(list, R.id.resort2, R.id.name));
		// The closed resort's description reads closed and its snow is not checked; a zero tweet
		// count reads No recent tweets.
		assertEquals("closed", text(list, R.id.resort2, R.id.description));
		assertEquals("27\u00B0F", text(list, R.id.resort2, R.id.temp));
		assertEquals("No recent tweets", text(list, R.id.resort2, R.id.tweet_count));

		list.getChildAt(0).findViewById(R.id.resort1).performClick();
		Intent details = shadowOf(tab).getNextStartedActivity();
		assertNotNull("tapping a resort opens its details", details);
		assertEquals(ResortDetailsActivity.class.getName(), details.getComponent().getClassName());
		assertEquals("303001", details.getStringExtra("BUNDLE_PARAM_FCM_PUSH_EXTRA"));

		// Settings switched to °C and cm: they save the prefs and notify the favourites' listeners.
		PreferenceManager.getDefaultSharedPreferences(tab).edit()
				.putBoolean("temperatureFahrenheit", false).putBoolean("distanceInches", false).commit();
		// The raw unit keys are written directly, and this call is what makes the tab redraw, as
		// the settings screen does after saving.
		FavoritesManager.getSharedManager().notifyListeners();
		// The same data shown in metric: 6 inches is 15.24 cm, shown as 15cm; 48 inches is 121.92
		// cm, shown as 122cm; 23°F is -5°C; and 27°F is -2.8°C, shown as -3°C.
		assertEquals("15cm", text(list, R.id.resort1, R.id.snow));
		assertEquals("-5\u00B0C", text(list, R.id.resort1, R.id.temp));
		assertEquals("base 122cm", text(list, R.id.resort1, R.id.base));
		assertEquals("-3\u00B0C", text(list, R.id.resort2, R.id.temp));
	}
}
