/*
 * Runs the helper's event-level operations addEvents, saveEvent and removeTeamEvents on a device
 * with one calendar. Each operation goes through run, which clears a shared result slot, starts
 * the task, and idles through CalendarHost.await until a listener writes to the slot. All three
 * listener pairs write to the same slot, so operations must run one at a time, and the expected
 * string tells which callback fired. After each step the test checks both the device's events
 * table and the private sports store.
 */
package com.renravel.calendar;

import static com.renravel.calendar.CalendarHost.EVENTS;
import static com.renravel.calendar.CalendarHost.await;
import static com.renravel.calendar.CalendarHost.device;
import static com.renravel.calendar.CalendarHost.game;
import static com.renravel.calendar.CalendarHost.games;
import static com.renravel.calendar.CalendarHost.sportsStore;
import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.renravel.calendar.sports.GameEventAdapter;
import com.renravel.calendar.sports.SportsCalendarHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** Events of games added, one saved again, and a team's games removed except those against kept teams. */
@RunWith(RobolectricTestRunner.class)
public class SportsEventsTest {

	/**
	 * A one-element array lets the anonymous listeners and lambdas assign it; null means no
	 * callback has arrived yet.
	 */
	final String[] result = new String[1];

	/**
	 * Clearing the slot first is required, because a value left from the previous operation would
	 * end the wait at once.
	 */
	void run(Runnable task, String expected) throws Exception {
		result[0] = null;
		task.run();
		await(() -> result[0] != null);
		assertEquals(expected, result[0]);
	}

	/**
	 * Title followed by the names of the first two attendees; the event must have at least two.
	 */
	static String title(CalendarEvent e) {
		return e.getTitle() + " " + e.getAttendees().get(0).getName() + "," + e.getAttendees().get(1).getName();
	}

	@Test
	public void addSaveAndRemoveTeamEvents() throws Exception {
		Activity activity = device("Seahawks");
		SportsCalendarHelper helper = CalendarHost.sportsHelper(activity);
		// With a single calendar on the device the choice is made without a dialog, so the
		// listener can stay empty; the later operations need the chosen calendar.
		helper.chooseCalendar(new CalendarChooser.Listener() {
			public void onCalendarChosen(Calendar calendar) { }
			public void onCalendarCanceled() { }
		});
		helper.setAddEventsListener(new SportsCalendarHelper.AddEventsListener() {
			public void onEventsAdded() { result[0] = "added"; }
			public void onAddEventsFailed(String errMsg) { result[0] = "failed: " + errMsg; }
		});
		helper.setSaveEventListener(new SportsCalendarHelper.SaveEventListener() {
			public void onEventSaved() { result[0] = "saved"; }
			public void onSaveEventFailed(String errMsg) { result[0] = "failed: " + errMsg; }
		});
		helper.setRemoveEventsListener(new SportsCalendarHelper.RemoveEventsListener() {
			public void onEventsRemoved() { result[0] = "removed"; }
			public void onRemoveEventsFailed(String errMsg) { result[0] = "failed: " + errMsg; }
		});

		List<CalendarEvent> events = new GameEventAdapter(games(
				game("101", "SEA", "LAD", "2025-04-01T19:10:00Z", "a1"),
				game("102", "SF", "SEA", "2025-04-02T19:10:00Z", "b1"),
				game("103", "SEA", "NYM", "2025-04-03T19:10:00Z", "c1"))).getEvents();
		run(() -> helper.addEvents(events), "added");

		// Saving the very object that addEvents handled changes its existing row: both the device
		// and the store still hold three games, one now with the new title.
		CalendarEvent second = events.get(1);
		second.setTitle("SEA at SF (rain date)");
		run(() -> helper.saveEvent(second), "saved");
		assertEquals(Arrays.asList("LAD at SEA", "SEA at SF (rain date)", "NYM at SEA"),
				device(activity, EVENTS, new String[] {"title"}, null, "dtstart"));
		assertEquals(Arrays.asList("101|LAD at SEA", "102|SEA at SF (rain date)", "103|NYM at SEA"), sportsStore(activity, "game_id, title", "game_id"));
		assertEquals("the calendar's copy, found by game id", "SEA at SF (rain date) SF,SEA", title(helper.getEventByGameId("102")));

		// Removes every SEA game except those against LAD, so 102 and 103 go while 101 stays in
		// both the calendar and the store.
		run(() -> helper.removeTeamEvents("SEA", Collections.singletonList("LAD")), "removed");
		assertEquals(Arrays.asList("LAD at SEA"), device(activity, EVENTS, new String[] {"title"}, null, null));
		assertEquals(Arrays.asList("101"), sportsStore(activity, "game_id", "game_id"));

		// a team with no games left: nothing to remove
		run(() -> helper.removeTeamEvents("SF", Collections.<String>emptyList()), "removed");
		assertEquals(1, sportsStore(activity, "game_id", "game_id").size());
	}
}
