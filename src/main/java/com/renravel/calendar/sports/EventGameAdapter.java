/*
 * Turns stored calendar events back into Game objects for display. The first attendee becomes the
 * home team and the second becomes the opposing team. The event's start millis are rendered as a
 * UTC timestamp string plus a day and a time in the device's zone. The event list comes from the
 * constructor or setEvents, and getGame, getGames and iterator each convert on demand, so every
 * call builds fresh Game objects. Each Game carries its source event as data.
 */
package com.renravel.calendar.sports;

import com.renravel.calendar.CalendarEvent;
import com.renravel.calendar.CalendarEventAttendee;
import com.renravel.sports.Game;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;

public class EventGameAdapter
{
	ArrayList<CalendarEvent> mEvents = null;
	
	public EventGameAdapter(){}
	
	public EventGameAdapter(List<CalendarEvent> events)
	{
		setEvents(events);
	}
	
	public void setEvents(List<CalendarEvent> events)
	{
		// An ArrayList argument is kept by reference, so later changes to the caller's list show
		// through here. Any other List is copied into a new ArrayList.
		if (events instanceof ArrayList<?>)
			mEvents = (ArrayList)events;				
		else
			mEvents = listToArrayList(events);
	}

	public Game getGame(int index)
	{
		// Throws IndexOutOfBoundsException for an index outside the list, and NullPointerException
		// if no events were ever set.
		CalendarEvent event = mEvents.get(index);
		return eventToGame(event);
	}

	public ArrayList<Game> getGames()
	{
		ArrayList<Game> games = new ArrayList<Game>(mEvents.size());

		for (CalendarEvent event : mEvents)
			games.add(eventToGame(event));			

		return games;
	}

	public Iterator<Game> iterator()
	{
		return getGames().iterator();
	}

	public static Game eventToGame(CalendarEvent event)
	{
		Game game = new Game();

		List<CalendarEventAttendee> attendees = event.getAttendees();
		Iterator<CalendarEventAttendee> atIter = attendees.iterator();

		// TODO: Need a determination about which attendee is the home team.
		if (atIter.hasNext())
			game.setHomeTeamAbbrev(atIter.next().getName());		
		// With no attendees both team fields stay unset, and with one attendee only the home team
		// is set. Attendees past the second are ignored.
		if (atIter.hasNext())
			game.setOpposingTeamAbbrev(atIter.next().getName());

		// getStart is read as epoch milliseconds, and this one Date feeds all three formatters.
		Date dt = new Date(event.getStart());
		SimpleDateFormat sdf = new SimpleDateFormat("yyy-MM-dd'T'HH:mm:ss'Z'");
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
		game.setStartUTC(sdf.format(dt));
		
		sdf = new SimpleDateFormat("E MMM d");
		// Day and time use the device's default zone, so the same event can show a different day
		// on devices in different zones.
		sdf.setTimeZone(TimeZone.getDefault());
		game.setStartDay(sdf.format(dt));
		
		// hh is the hour 01-12, so 12:30 PM prints as "12:30:00 PM".
		sdf = new SimpleDateFormat("hh:mm:ss a Z");
		sdf.setTimeZone(TimeZone.getDefault());
		game.setStartTime(sdf.format(dt));
		
		game.setData(event);

		return game;
	}

	private ArrayList<CalendarEvent> listToArrayList(List<CalendarEvent> events)
	{
		ArrayList<CalendarEvent> list = new ArrayList<CalendarEvent>(events.size());

		for (CalendarEvent event : events)
			list.add(event);

		return list;
	}
}
