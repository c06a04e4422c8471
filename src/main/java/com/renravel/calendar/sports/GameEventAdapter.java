/*
 * Converts Game objects into calendar events ready to be written to calendars. Each event is
 * titled "<opposing> at <home>" and lists both teams as confirmed attendees. It also carries a
 * 15-minute alert reminder and a SportsDBHelper.GameData holding the game id and hash. Its span is
 * 2.5 hours from a start parsed out of the game's UTC string. Instances hold a game list and
 * convert it anew on each getEvents, getEvent or iterator call, while the static gameToEvent
 * methods work without an instance.
 */
package com.renravel.calendar.sports;

import com.renravel.calendar.CalendarEvent;
import com.renravel.calendar.CalendarEventAttendee;
import com.renravel.calendar.CalendarEventReminder;
import com.renravel.calendar.concrete.sports.SportsDBHelper;
import com.renravel.sports.Game;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;

public class GameEventAdapter
{
	private static final String DEFAULT_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss'Z'";

	ArrayList<Game> mGames = null; 
	
	public GameEventAdapter(){}
	
	public GameEventAdapter(List<Game> games)
	{
		setGames(games);
	}
	
	public void setGames(List<Game> games)
	{
		// A non-ArrayList is copied and passed back in, and the recursion ends at once because the
		// copy is an ArrayList.
		if (games instanceof ArrayList<?>)
			mGames = (ArrayList<Game>)games;
		else
			setGames(listToArrayList(games));
	}

	public Iterator<CalendarEvent> iterator() throws ParseException
	{
		return getEvents().iterator();
	}
	
	public ArrayList<CalendarEvent> getEvents() throws ParseException
	{
		ArrayList<CalendarEvent> events = new ArrayList<CalendarEvent>(mGames.size());

		for (Game game : mGames)
			events.add(gameToEvent(game));

		return events;
	}

	public CalendarEvent getEvent(int index) throws ParseException
	{
		Game game = mGames.get(index);
		return gameToEvent(game);
	}

	public static CalendarEvent gameToEvent(Game game) throws ParseException
	{
		// DEFAULT_DATE_FORMAT matches the trailing Z only as a literal character, so the UTC zone
		// set on the parser is what makes the parsed time absolute.
		return gameToEvent(game, DEFAULT_DATE_FORMAT);
	}
		
	public static CalendarEvent gameToEvent(Game game, String dateFormat)
			throws ParseException
	{
		CalendarEvent event = new CalendarEvent();

		event.setTitle(game.getOpposingTeamAbbrev() + " at " + game.getHomeTeamAbbrev());
		event.setDescription(game.getOpposingTeamAbbrev() + " at " + game.getHomeTeamAbbrev());

		// Each attendee gets the team name and a form of it with spaces turned into underscores,
		// so "A B" becomes "A_B".
		event.addAttendee(new CalendarEventAttendee(
				null, null,
				game.getHomeTeamAbbrev(),
				game.getHomeTeamAbbrev().replace(' ', '_'),
				CalendarEvent.Status.confirmed));
		event.addAttendee(new CalendarEventAttendee(
				null, null,
				game.getOpposingTeamAbbrev(),
				game.getOpposingTeamAbbrev().replace(' ', '_'),
				CalendarEvent.Status.confirmed));
		event.addReminder(new CalendarEventReminder(
				null, null, 15, CalendarEventReminder.Method.ALERT));
		// Integer.valueOf throws an unchecked NumberFormatException if the game id is not a
		// decimal integer, and it escapes this method.
		event.setData(new SportsDBHelper.GameData(Integer.valueOf(game.getId()), game.getHashValue()));
		event.setAllDay(false);
				
		SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));

		// A start string that does not fit dateFormat throws ParseException, and no event is
		// returned.
		Date startDate = sdf.parse(game.getStartUTC());
		long start = startDate.getTime();

		event.setStart(start);
		// 150 min × 60 s × 1000 ms gives 9,000,000 ms added to the start.
		event.setEnd(start + 150*60*1000); // Assume a 2.5 hour event
		event.setLocation(game.getHomeTeamAbbrev());
		// Start and end stay absolute epoch millis, and only the zone label comes from the device
		// default.
		event.setTimeZone(TimeZone.getDefault().getID());

		return event;
	}

	private List<Game> listToArrayList(List<Game> games)
	{
		ArrayList<Game> list = new ArrayList<Game>(games.size());

		for (Game game : games)
			list.add(game);

		return list;
	}
}
