/*
 * Works directly with SportsCalendarManager and SportsDBHelper, without the device provider, to
 * check that the private store keys its rows by game id rather than event id. The game helper
 * builds a complete event carrying GameData, and show flattens one back into a line of ids, title,
 * teams, times, reminder and hash. Saving with CalendarEventManager.INSTANCES under an existing
 * game id shows which fields are overwritten and which are kept. The removal calls check that an
 * empty list leaves all rows and that a title match removes only that game.
 */
package com.renravel.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.renravel.calendar.concrete.sports.SportsCalendarManager;
import com.renravel.calendar.concrete.sports.SportsDBHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The app's private sports calendar: games kept by game id with their teams, reminder and times. */
@RunWith(RobolectricTestRunner.class)
public class SportsStoreTest {

	/**
	 * Title is "away at home", location the home team, end 100 ms after start, calendar id fixed
	 * at "7", both teams as confirmed attendees, plus a 15-minute alert.
	 */
	static CalendarEvent game(int gameId, String eventId, String home, String away, long start, String hash) {
		CalendarEvent e = new CalendarEvent();
		e.setId(eventId);
		e.setCalendarId("7");
		e.setTitle(away + " at " + home);
		e.setLocation(home);
		e.setStart(start);
		e.setEnd(start + 100);
		e.setData(new SportsDBHelper.GameData(gameId, hash));
		e.addAttendee(new CalendarEventAttendee(null, null, home, null, CalendarEvent.Status.confirmed));
		e.addAttendee(new CalendarEventAttendee(null, null, away, null, CalendarEvent.Status.confirmed));
		e.addReminder(new CalendarEventReminder(null, null, 15, CalendarEventReminder.Method.ALERT));
		return e;
	}

	static String show(CalendarEvent e) {
		SportsDBHelper.GameData data = (SportsDBHelper.GameData) e.getData();
		// Expects GameData on the event, at least two attendees, one instance and one reminder.
		return data.gameId + "/" + e.getId() + " " + e.getTitle() + " " + e.getAttendees().get(0).getName() + "-" + e.getAttendees().get(1).getName()
				+ " " + e.getStart() + ".." + e.getInstances().get(0).getEnd() + " " + e.getReminders().get(0).getMinutes() + "min " + data.hashValue;
	}

	@Test
	public void gamesAreKeptByGameId() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// The sports calendar over the database named "sports"; its event manager writes straight
		// to that store.
		Calendar sports = new SportsCalendarManager(activity, new SportsDBHelper(activity, "sports")).createCalendar(null);
		CalendarEventManager store = sports.getCalendarEventManager();
		store.saveCalendarEvent(game(101, "11", "SEA", "LAD", 1000, "a1"), CalendarEventManager.ALL);
		store.saveCalendarEvent(game(102, "12", "SF", "SEA", 2000, "b1"), CalendarEventManager.ALL);

		assertEquals("101/11 LAD at SEA SEA-LAD 1000..1100 15min a1", show(sports.getFirstEvent("game_id=101")));

		// saved again under the same game id: times only (INSTANCES) besides title, location, ids and hash
		CalendarEvent moved = game(101, "21", "XXX", "YYY", 5000, "a2");
		moved.getReminders().get(0).setMinutes(60);
		store.saveCalendarEvent(moved, CalendarEventManager.INSTANCES);
		assertEquals("101/21 YYY at XXX SEA-LAD 5000..5100 15min a2", show(sports.getEventById("21")));
		// The range 4000..6000 finds the game at its new start of 5000, with location XXX from the
		// second save.
		assertEquals(Arrays.asList("XXX"), locations(sports.getEventsByStartTime(4000, 6000, 0)));

		List<CalendarEvent> none = new ArrayList<CalendarEvent>();
		sports.removeEvents(none);
		// Game 102's title is "SEA at SF", so it is the one removed; the empty list before it
		// removed nothing, leaving only game 101.
		sports.removeEvents(sports.getEventsByTitle("SEA at SF", 0));
		assertEquals(Arrays.asList("XXX"), locations(sports.getEvents(null, 0)));
		assertTrue(sports.getEvents("game_id=102", 0).isEmpty());
	}

	/**
	 * Locations in the order the events were returned.
	 */
	static List<String> locations(List<CalendarEvent> events) {
		List<String> l = new ArrayList<String>();
		for (CalendarEvent e : events) {
			l.add(e.getLocation());
		}
		return l;
	}
}
