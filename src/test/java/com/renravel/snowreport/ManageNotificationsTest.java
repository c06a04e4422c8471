/*
 * Checks the notifications screen: there is one checkbox per favourite, and each subscribes or
 * unsubscribes the push topic of its resort id. PushRun starts the main screen with two favourite
 * ids, and each call to open launches a fresh screen that reads the current preferences. Each
 * click is checked in three places: PushRun's topic set, the favourite's notifications_enabled
 * flag, and the favoriteResorts string that is saved. The test ends with no favourites, where the
 * screen hides its list and shows a dialog instead.
 */
package com.renravel.snowreport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.renravel.snowreport.utilities.FavoritesManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Manage notifications: a checkbox per favourite turns the push of its resort on and off. */
@RunWith(RobolectricTestRunner.class)
public class ManageNotificationsTest {

	@After
	public void tearDown() throws Exception {
		AppRun.stopServer();
	}

	/**
	 * Launches from the application context each time, so a change to a preference shows up in the
	 * next screen that is opened.
	 */
	private static ManageNotificationsActivity open() throws Exception {
		return AppRun.launch(new Intent(RuntimeEnvironment.getApplication(), ManageNotificationsActivity.class));
	}

	private static String prompt(ManageNotificationsActivity screen) {
		return ((TextView) screen.findViewById(R.id.prompt)).getText().toString();
	}

	@Test
	public void checkboxPerFavouriteTurnsItsTopicOffAndOn() throws Exception {
		PushRun.startMain("303001", "801001");
		ManageNotificationsActivity screen = open();
		assertEquals("Get a notification when a resort you choose reports 6\" or more of new snow.", prompt(screen));
		ListView list = screen.findViewById(R.id.resortList);
		// Unlike the favourites screen there is no header row, so row 1 is the second favourite.
		assertEquals(2, list.getChildCount());
		View row = list.getChildAt(1);
		assertEquals("Wasatch Peak", ((TextView) row.findViewById(R.id.label)).getText().toString());
		CheckBox box = row.findViewById(R.id.checkbox);
		assertTrue("a new favourite has push on", box.isChecked());

		// Unchecking drops the topic "SnoCountry_" plus that id; the other resort's topic stays.
		box.performClick();
		assertFalse(PushRun.topics().contains("SnoCountry_801001"));
		assertTrue(PushRun.topics().contains("SnoCountry_303001"));
		// The flag is stored as the string "false" or "true", not as a boolean.
		assertEquals("false", FavoritesManager.getSharedManager().getResortForId("801001").get("notifications_enabled"));
		// the saved list holds the ids and flags, not the resorts' details
		String saved = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getString("favoriteResorts", "");
		// The saved string is passed as the failure message, so a failing run shows what was
		// stored.
		assertFalse(saved, saved.contains("name="));

		box.performClick();
		assertTrue(PushRun.topics().contains("SnoCountry_801001"));
		assertEquals("true", FavoritesManager.getSharedManager().getResortForId("801001").get("notifications_enabled"));

		// the prompt follows the distance unit
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("distanceInches", false).commit();
		// With distanceInches off, the same threshold reads as 15 cm instead of 6".
		assertEquals("Get a notification when a resort you choose reports 15 cm or more of new snow.", prompt(open()));

		// with no favourites: the list and prompt are hidden and the dialog asks for a resort first
		FavoritesManager.getSharedManager().removeResorts();
		// Opened again after removeResorts, the screen has no favourites and asks for one first.
		screen = open();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals("You must add a resort before enabling snowfall notifications.", shadowOf(dialog).getMessage().toString());
		assertEquals(View.GONE, screen.findViewById(R.id.resortList).getVisibility());
		assertEquals(View.GONE, screen.findViewById(R.id.prompt).getVisibility());
	}
}
