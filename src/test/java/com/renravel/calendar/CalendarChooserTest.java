/*
 * Drives SportsCalendarHelper.chooseCalendar on devices holding zero, one and two calendars. Every
 * listener callback is recorded as a string in heard, so each test can compare the exact sequence
 * of calls. Each test builds its helper through CalendarHost.sportsHelper, which clears the
 * singleton first, so a calendar chosen in one test cannot carry into the next. With no calendar
 * the call throws before any callback or dialog, with one it picks without asking, and with two it
 * shows a dialog whose back press reports a cancel.
 */
package com.renravel.calendar;

import static com.renravel.calendar.CalendarHost.device;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;

import com.renravel.calendar.sports.SportsCalendarHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** Choosing the device calendar for the games when the device has none, one, or the user backs out of the choice. */
@RunWith(RobolectricTestRunner.class)
public class CalendarChooserTest {

	/**
	 * Callback log compared through its toString, such as "[chosen Personal]"; the assertions show
	 * a Calendar prints as its display name.
	 */
	final List<String> heard = new ArrayList<String>();
	final CalendarChooser.Listener listener = new CalendarChooser.Listener() {
		public void onCalendarChosen(Calendar calendar) { heard.add("chosen " + calendar); }
		public void onCalendarCanceled() { heard.add("canceled"); }
	};

	@Test
	public void noCalendarOnTheDevice() {
		SportsCalendarHelper helper = CalendarHost.sportsHelper(device());
		try {
			helper.chooseCalendar(listener);
			fail("no calendar to choose");
		} catch (CalendarException e) {
			assertEquals("No calendar available", e.getMessage());
		}
		// An empty log and no dialog show that the missing calendar is reported only through the
		// exception.
		assertTrue(heard.isEmpty());
		assertNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void theOnlyCalendarIsTakenWithoutAsking() throws Exception {
		SportsCalendarHelper helper = CalendarHost.sportsHelper(device("Personal"));
		helper.chooseCalendar(listener);
		assertEquals("[chosen Personal]", heard.toString());
		// getName holds the provider name that CalendarHost.device built by lower-casing the
		// display name, while the listener saw the display name.
		assertEquals("personal@example.com", helper.getCalendar().getName());
		assertNull("no dialog", ShadowDialog.getLatestDialog());
	}

	@Test
	public void backingOutOfTheChoice() throws Exception {
		Activity activity = device("Personal", "Work");
		SportsCalendarHelper helper = CalendarHost.sportsHelper(activity);
		helper.chooseCalendar(listener);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		dialog.onBackPressed();
		// Back cancels the dialog through a posted message, so the main looper is idled before the
		// log is checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("[canceled]", heard.toString());
		assertTrue(!dialog.isShowing());
		assertNull("no calendar chosen", helper.getCalendar());
	}
}
