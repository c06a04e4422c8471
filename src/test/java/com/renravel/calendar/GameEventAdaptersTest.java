/*
 * Converts one game to a calendar event with GameEventAdapter and back with EventGameAdapter under
 * a fixed default time zone. The event side checks title, location, start, end, reminder and the
 * attached GameData. The game side checks the teams and the local day and time recovered from the
 * UTC start. A start that is not a UTC timestamp makes gameToEvent throw ParseException.
 */
package com.renravel.calendar;

import static com.renravel.calendar.CalendarHost.game;
import static com.renravel.calendar.CalendarHost.games;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.renravel.calendar.concrete.sports.SportsDBHelper;
import com.renravel.calendar.sports.EventGameAdapter;
import com.renravel.calendar.sports.GameEventAdapter;
import com.renravel.sports.Game;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.ParseException;
import java.util.List;
import java.util.TimeZone;

/** Games turned into calendar events and back. */
@RunWith(RobolectricTestRunner.class)
public class GameEventAdaptersTest {

	@Test
	public void gamesToEventsAndBack() throws Exception {
		// The default zone becomes the event's time zone and sets the recovered local time: 19:10
		// UTC on that date is 12:10 PM at -0700.
		TimeZone.setDefault(TimeZone.getTimeZone("America/Los_Angeles"));
		List<CalendarEvent> events = new GameEventAdapter(games(game("101", "SEA", "LAD", "2025-04-01T19:10:00Z", "a1"))).getEvents();
		CalendarEvent e = events.get(0);
		// The end lies 9000000 ms (150 minutes) after the start; the title puts the away team
		// first, and the location is the home team.
		assertEquals("LAD at SEA @SEA 1743534600000..1743543600000 15min America/Los_Angeles",
				e.getTitle() + " @" + e.getLocation() + " " + e.getStart() + ".." + e.getEnd() + " " + e.getReminders().get(0).getMinutes() + "min " + e.getTimeZone());
		// The game id string "101" is carried as an Integer inside GameData.
		assertEquals(101, ((SportsDBHelper.GameData) e.getData()).gameId.intValue());

		Game back = new EventGameAdapter(events).getGame(0);
		assertEquals("SEA LAD 2025-04-01T19:10:00Z Tue Apr 1 / 12:10:00 PM -0700",
				back.getHomeTeamAbbrev() + " " + back.getOpposingTeamAbbrev() + " " + back.getStartUTC() + " " + back.getStartDay() + " / " + back.getStartTime());

		try {
			GameEventAdapter.gameToEvent(game("102", "SF", "SEA", "April 2nd", "b1"));
			fail("a start that is not UTC time");
		} catch (ParseException expected) {
		}
	}
}
