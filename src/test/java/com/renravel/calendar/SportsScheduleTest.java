/*
 * Walks the full schedule flow through SportsCalendarHelper. It chooses a calendar from the
 * dialog, adds three games, then calls updateGames twice. After each step it checks the device's
 * events, attendees and reminders and the private sports_calendar table. The helper method wires
 * the add and update listeners to a shared result slot that run waits on, so steps go in order and
 * one at a time. Times are compared as epoch milliseconds, each game ending GAME after its start,
 * and the repeated update checks that an unchanged schedule keeps the row counts.
 */
package com.renravel.calendar;

import static com.renravel.calendar.CalendarHost.EVENTS;
import static com.renravel.calendar.CalendarHost.await;
import static com.renravel.calendar.CalendarHost.device;
import static com.renravel.calendar.CalendarHost.game;
import static com.renravel.calendar.CalendarHost.games;
import static com.renravel.calendar.CalendarHost.sportsStore;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.app.Dialog;
import android.widget.ListView;

import com.renravel.calendar.sports.SportsCalendarHelper;
import com.renravel.sports.Game;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;

/**
 * A team's schedule kept in the user's calendar, as a new user would: with two calendars on the device,
 * choose one, add three games, then update the schedule with one game moved and one dropped.
 */
@RunWith(RobolectricTestRunner.class)
public class SportsScheduleTest {

	/**
	 * Projection for device event rows, which appear joined with '|' in this column order.
	 */
	static final String[] EVENT = {"calendar_id", "title", "dtstart", "dtend", "eventLocation"};
	// 2025-04-01 19:10 UTC and the like
	static final long APR1 = 1743534600000L, APR2 = 1743621000000L, APR3 = 1743707400000L, APR4 = 1743793800000L;
	/**
	 * 150 minutes in milliseconds (9000000), the length each game event gets; added to a start it
	 * gives dtend.
	 */
	static final long GAME = 150 * 60 * 1000;

	final String[] result = new String[1];

	/**
	 * Fresh helper, with its singleton cleared by CalendarHost.sportsHelper, whose add and update
	 * listeners both report into result; failures carry the error text so a failed assertion shows
	 * it.
	 */
	SportsCalendarHelper helper(Activity activity) {
		SportsCalendarHelper helper = CalendarHost.sportsHelper(activity);
		helper.setAddGamesListener(new SportsCalendarHelper.AddGamesListener() {
			public void onGamesAdded() { result[0] = "added"; }
			public void onAddGamesFailed(String errMsg) { result[0] = "add failed: " + errMsg; }
		});
		helper.setUpdateGamesListener(new SportsCalendarHelper.UpdateGamesListener() {
			public void onGamesUpdated() { result[0] = "updated"; }
			public void onUpdateGamesFailed(String errMsg) { result[0] = "update failed: " + errMsg; }
		});
		return helper;
	}

	/**
	 * Clears result, runs the task, then idles until a listener sets result; await raises
	 * AssertionError on timeout.
	 */
	void run(Runnable task, String expected) throws Exception {
		result[0] = null;
		task.run();
		await(() -> result[0] != null);
		assertEquals(expected, result[0]);
	}

	/** Chooses the named calendar in the chooser dialog the helper shows; returns the names it listed. */
	static String[] choose(SportsCalendarHelper helper, String name, CalendarChooser.Listener listener) throws CalendarException {
		helper.chooseCalendar(listener);
		// With two or more calendars chooseCalendar shows the dialog before returning, so the
		// latest dialog is the chooser.
		Dialog dialog = ShadowDialog.getLatestDialog();
		ListView list = dialog.findViewById(com.renravel.corelib.R.id.lv_items);
		// Listed names come from each adapter item's toString, which here yields the display name.
		String[] shown = new String[list.getAdapter().getCount()];
		for (int i = 0; i < shown.length; i++) {
			shown[i] = list.getAdapter().getItem(i).toString();
		}
		// indexOf gives -1 for a name that is not listed, so the name must be one the dialog
		// shows.
		int pick = Arrays.asList(shown).indexOf(name);
		// performItemClick runs the list's item listener as a tap would, which chooses the
		// calendar and closes the dialog.
		list.performItemClick(list.getAdapter().getView(pick, null, list), pick, pick);
		return shown;
	}

	@Test
	public void chooseCalendarAddGamesThenUpdateSchedule() throws Exception {
		Activity activity = device("Personal", "Seahawks");
		SportsCalendarHelper helper = helper(activity);
		final Calendar[] chosen = new Calendar[1];
		String[] shown = choose(helper, "Seahawks", new CalendarChooser.Listener() {
			public void onCalendarChosen(Calendar calendar) { chosen[0] = calendar; }
			public void onCalendarCanceled() { chosen[0] = null; }
		});
		assertArrayEquals(new String[] {"Personal", "Seahawks"}, shown);
		assertEquals("Seahawks", chosen[0].getDisplayName());
		assertEquals(helper.getCalendar(), chosen[0]);
		// Every dialog shown is checked, not only the latest, so none may still be open after the
		// pick.
		assertNull("the dialog is closed", ShadowDialog.getShownDialogs().stream().filter(Dialog::isShowing).findAny().orElse(null));

		Game g1 = game("101", "SEA", "LAD", "2025-04-01T19:10:00Z", "a1");
		Game g2 = game("102", "SF", "SEA", "2025-04-02T19:10:00Z", "b1");
		Game g3 = game("103", "SEA", "NYM", "2025-04-03T19:10:00Z", "c1");
		run(() -> helper.addGames(games(g1, g2, g3)), "added");

		String cal = chosen[0].getId();
		assertEquals(Arrays.asList(
				cal + "|LAD at SEA|" + APR1 + "|" + (APR1 + GAME) + "|SEA",
				cal + "|SEA at SF|" + APR2 + "|" + (APR2 + GAME) + "|SF",
				cal + "|NYM at SEA|" + APR3 + "|" + (APR3 + GAME) + "|SEA"),
				device(activity, EVENTS, EVENT, null, "dtstart"));
		assertEquals("stored with the device's time zone id", Arrays.asList(TimeZone.getDefault().getID()),
				device(activity, EVENTS, new String[] {"DISTINCT eventTimezone"}, null, null));
		// Event ids in start order, which here matches game order; they link each store row to its
		// device event.
		List<String> eventIds = device(activity, EVENTS, new String[] {"_id"}, null, "dtstart");
		// Each store row ties game id and teams to the device event id and calendar id, with the
		// 15-minute reminder and the game's hash value.
		assertEquals(Arrays.asList(
				"101|SEA|LAD|" + APR1 + "|" + eventIds.get(0) + "|" + cal + "|15|a1",
				"102|SF|SEA|" + APR2 + "|" + eventIds.get(1) + "|" + cal + "|15|b1",
				"103|SEA|NYM|" + APR3 + "|" + eventIds.get(2) + "|" + cal + "|15|c1"),
				sportsStore(activity, "game_id, home_team, away_team, game_start, event_id, calendar_id, reminder, hash_value", "game_id"));

		// the new schedule: 101 unchanged, 102 moved by two days, 103 dropped
		Game moved = game("102", "SF", "SEA", "2025-04-04T19:10:00Z", "b2");
		// Updates SEA with 101 unchanged and 102 under a new start and hash; 103 is not in the
		// list, so it must leave both the calendar and the store.
		run(() -> helper.updateGames("SEA", games(g1, moved)), "updated");

		assertEquals(Arrays.asList(
				cal + "|LAD at SEA|" + APR1 + "|" + (APR1 + GAME) + "|SEA",
				cal + "|SEA at SF|" + APR4 + "|" + (APR4 + GAME) + "|SF"),
				device(activity, EVENTS, EVENT, null, "dtstart"));
		// The moved game keeps eventIds.get(1), so its event was changed in place rather than
		// removed and added again; start and end move to APR4.
		assertEquals(Arrays.asList(
				"101|" + APR1 + "|" + (APR1 + GAME) + "|" + eventIds.get(0) + "|a1",
				"102|" + APR4 + "|" + (APR4 + GAME) + "|" + eventIds.get(1) + "|b2"),
				sportsStore(activity, "game_id, game_start, game_end, event_id, hash_value", "game_id"));

		// Attendee rows in _id order: each game's home team, then its away team, with the
		// abbreviation as both name and email and the status value 1; game 103's rows are gone.
		assertEquals("each game keeps its two teams", Arrays.asList(
				eventIds.get(0) + "|SEA|SEA|1", eventIds.get(0) + "|LAD|LAD|1",
				eventIds.get(1) + "|SF|SF|1", eventIds.get(1) + "|SEA|SEA|1"),
				device(activity, CalendarHost.ATTENDEES, new String[] {"event_id", "attendeeName", "attendeeEmail", "attendeeStatus"}, null, "_id"));
		// One reminder row per remaining event; game 103's reminder went with its event.
		assertEquals("and one 15-minute alert", Arrays.asList(eventIds.get(0) + "|15|1", eventIds.get(1) + "|15|1"),
				device(activity, CalendarHost.REMINDERS, new String[] {"event_id", "minutes", "method"}, null, "_id"));

		// the same schedule again: nothing changes, and the update reports success
		run(() -> helper.updateGames("SEA", games(g1, moved)), "updated");
		assertEquals(2, device(activity, EVENTS, EVENT, null, "dtstart").size());
		assertEquals(2, sportsStore(activity, "game_id", "game_id").size());
	}
}
