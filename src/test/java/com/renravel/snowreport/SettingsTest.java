/*
 * Opens the settings screen with the main screen's settings button and checks the unit buttons
 * against the default shared preferences and a favourites listener. It also checks that three rows
 * start their screens and that Done finishes the screen. openSettings is reused by the mail and
 * About test.
 */
package com.renravel.snowreport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.renravel.snowreport.utilities.FavoritesManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The settings screen, opened with the main screen's settings button: unit switches and the rows to other screens. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // real text measuring
public class SettingsTest {

	@After
	public void tearDown() throws Exception {
		AppRun.stopServer();
	}

	/** Starts the app from the launcher and opens the settings screen with the main screen's button. */
	static SettingsActivity openSettings() throws Exception {
		MainActivity main = AppRun.launch(ResortDetailsTest.loadApp());
		main.findViewById(R.id.settings).performClick();
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(SettingsActivity.class.getName(), next.getComponent().getClassName());
		return AppRun.launch(next);
	}

	/**
	 * Taps a row and returns the class name of the activity it started; if nothing was started,
	 * the next started activity is null and this throws.
	 */
	static String startedBy(SettingsActivity settings, int row) {
		settings.findViewById(row).performClick();
		return shadowOf(settings).getNextStartedActivity().getComponent().getClassName();
	}

	@Test
	public void unitSwitchesAndRows() throws Exception {
		SettingsActivity settings = openSettings();
		TextView centimeters = settings.findViewById(R.id.centimetersButton);
		// Native graphics mode measures real text, so a label too wide for its row would report
		// more than one line.
		assertEquals("the label fits its row", 1, centimeters.getLineCount());
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(settings);
		// A one-element array lets the lambda change the count.
		int[] notified = {0};
		FavoritesManager.getSharedManager().addListener(() -> notified[0]++);

		settings.findViewById(R.id.celsiusButton).performClick();
		// The default true makes a missing key fail, so the check needs the tap to have stored
		// false; the inches check below uses false for the same reason.
		assertFalse(prefs.getBoolean(SettingsActivity.PREF_TEMP_IMPERIAL, true));
		settings.findViewById(R.id.centimetersButton).performClick();
		assertFalse(prefs.getBoolean(SettingsActivity.PREF_HEIGHT_IMPERIAL, true));
		settings.findViewById(R.id.centimetersButton).performClick(); // no change: no notice
		settings.findViewById(R.id.inchesButton).performClick();
		assertTrue(prefs.getBoolean(SettingsActivity.PREF_HEIGHT_IMPERIAL, false));
		// Celsius, centimetres and inches each change a stored value and the repeated centimetres
		// tap does not, giving three notices.
		assertEquals("listeners hear each change", 3, notified[0]);

		assertEquals(ManageFavoritesActivity.class.getName(), startedBy(settings, R.id.manageFavorites));
		assertEquals(ManageNotificationsActivity.class.getName(), startedBy(settings, R.id.manageNotifications));
		assertEquals(PrivacyPolicyActivity.class.getName(), startedBy(settings, R.id.privacyPolicy));
		settings.findViewById(R.id.done).performClick();
		assertTrue(settings.isFinishing());
	}
}
