/*
 * Adapts the generic calendar event operations to a single sports table held by a SportsDBHelper,
 * converting the string event and calendar ids used by CalendarEvent into the integers the helper
 * stores. Every query method passes straight to a helper lookup and ignores its Calendar argument,
 * so all games in the table are searched. Saving maps the first two attendees to home and away
 * teams and the first reminder to a minute count, and takes the game id and hash from the event's
 * GameData payload.
 */
package com.renravel.calendar.concrete.sports;

import android.content.Context;
import android.text.format.DateUtils;
import android.util.Log;

import com.renravel.calendar.Calendar;
import com.renravel.calendar.CalendarEvent;
import com.renravel.calendar.CalendarEventAttendee;
import com.renravel.calendar.CalendarEventInstance;
import com.renravel.calendar.CalendarEventManager;
import com.renravel.calendar.CalendarEventReminder;
import com.renravel.calendar.CalendarException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Sports Calendar Event Manager is the implementation of the abstract CalendarEventManager
 * object for dealing with sports calendars. Objects of this class are created by a Sports Calendar Manager, which
 * should be instantiated with a Sports DB Helper object to access sports data. Events are
 * returned in the form of an abstract CalendarEvent.
 */
public class SportsCalendarEventManager extends CalendarEventManager {

	private static final String TAG = "SportsCalendarEventManager";
	
	/**
	 * Shared with the SportsCalendarManager that built this object; every read and write goes
	 * through it.
	 */
	SportsDBHelper mDbHelper;

	/**
	 * Used only by log, to format instance times.
	 */
	Context mContext;
	
	public SportsCalendarEventManager(Context context, SportsDBHelper helper) {
		mContext = context;
		mDbHelper = helper;
	}
	
	@Override
	public void removeCalendarEvent(CalendarEvent event) throws CalendarException {

		// The event id must be a decimal integer string, otherwise Integer.valueOf throws
		// NumberFormatException.
		mDbHelper.removeGameByEventId(Integer.valueOf(event.getId()));
	}

	@Override
	public void removeCalendarEvent(Calendar calendar, String eventId)
			throws CalendarException {
		
		mDbHelper.removeGameByEventId(Integer.valueOf(eventId));
	}

	@Override
	public void removeCalendarEvents(List<CalendarEvent> events)
			throws CalendarException {
		
		// Ids are converted up front, so a non-numeric id throws before any row is deleted; an
		// empty list leaves the table untouched.
		List<Integer> eventIds = new ArrayList<Integer>();
		
		for (CalendarEvent event : events) {
			eventIds.add(Integer.valueOf(event.getId()));
		}

		mDbHelper.removeGamesByEventIds(eventIds);
	}

	@Override
	public void removeCalendarEventsByIds(Calendar calendar, List<String> idList)
			throws CalendarException {
		
		List<Integer> gameIds = new ArrayList<Integer>();
		
		for (String idStr : idList) {
			gameIds.add(Integer.valueOf(idStr));
		}

		mDbHelper.removeGamesByEventIds(gameIds);
	}

	/**
	 * Saves the CalendarEvent in the calendar.
	 * 
	 * NOTE: This method assumes that the calendar id of event is the one desired to
	 * insert the event into.
	 * 
	 * The GameData object of this CalendarEvent supplies the game id and the hash value.
	 */
	@Override
	public void saveCalendarEvent(CalendarEvent event, int includeParams)
			throws CalendarException {

		// The event must carry a GameData payload, as events read through SportsDBHelper do; its
		// gameId is unboxed for saveGame, so it must not be null.
		SportsDBHelper.GameData gameData = (SportsDBHelper.GameData) event.getData();
		
		// for now, just pick first two attendees as home, away respectively
		List<CalendarEventAttendee> attendees = event.getAttendees();
		Iterator<CalendarEventAttendee> attendeeIt = null;
		
		if (attendees != null) {
			attendeeIt = attendees.iterator();
		}
		
		// With no attendees both teams are stored as NA; with one attendee only the away team
		// stays NA.
		String homeTeam = "NA";
		String awayTeam = "NA";
		
		if (attendeeIt != null && attendeeIt.hasNext()) {
			homeTeam = attendeeIt.next().getName();
		}

		if (attendeeIt != null && attendeeIt.hasNext()) {
			awayTeam = attendeeIt.next().getName();
		}

		List<CalendarEventReminder> reminders = event.getReminders();		
		Iterator<CalendarEventReminder> reminderIt = null;
		
		if (reminders != null) {
			reminderIt = reminders.iterator();
		}		
		
		// Only the first reminder's minutes are kept; with no reminders 0 is stored.
		int reminder = 0;
		if (reminderIt != null && reminderIt.hasNext()) {
			reminder = reminderIt.next().getMinutes();
		}

		// saveGame updates the row when the game id already exists and inserts otherwise;
		// includeParams only limits which columns an update rewrites.
		mDbHelper.saveGame(gameData.gameId, event.getTitle(), homeTeam, awayTeam, event.getStart(), 
				event.getEnd(), event.getLocation(), Integer.valueOf(event.getCalendarId()), Integer.valueOf(event.getId()), reminder, gameData.hashValue, includeParams);
	}

	@Override
	public CalendarEvent getCalendarEventById(Calendar calendar, String eventId, int includeParams)
			throws CalendarException {
		
		return mDbHelper.getGameByEventId(Integer.valueOf(eventId), includeParams);
	}

	@Override
	public List<CalendarEvent> getCalendarEventsByTitle(Calendar calendar, String title, int limit, int includeParams)
			throws CalendarException {
		
		// The helper matches the title column by equality, binding the title as a selection
		// argument.
		return mDbHelper.getGamesByTitle(title, limit, includeParams);
	}

	@Override
	public List<CalendarEvent> getCalendarEventsByLocation(Calendar calendar, String location, int limit, int includeParams)
			throws CalendarException {

		return mDbHelper.getGamesByLocation(location, limit, includeParams);
	}

	@Override
	public List<CalendarEvent> getCalendarEventsByStartTime(Calendar calendar, long startTimeBegin, long startTimeEnd, int limit, int includeParams)
			throws CalendarException {

		return mDbHelper.getGamesByStartTime(startTimeBegin, startTimeEnd, limit, includeParams);
	}

	@Override
	public List<CalendarEvent> getCalendarEvents(Calendar calendar, String query, int limit, int includeParams)
			throws CalendarException {

		// The query text goes to the helper as a raw selection clause over the sports table's
		// columns, not the platform calendar's.
		return mDbHelper.getGamesByQuery(query, limit, includeParams);
	}

	@Override
	public void log(CalendarEvent event) {
		try {
			// 7: attendees, reminders and instances
			CalendarEvent ev = mDbHelper.getGameByEventId(Integer.valueOf(event.getId()), 7);
		
			Log.d(TAG, "Stats for event " + event.getId() + ":");
			
			List<CalendarEventAttendee> attendees = ev.getAttendees();
			
			for (CalendarEventAttendee attendee : attendees) {
				Log.d(TAG, "\tgot attendee: " + attendee.getName());
			}

			Log.d(TAG, "\tnumber of attendees: " + attendees.size());

			List<CalendarEventReminder> reminders = ev.getReminders();
			
			for (CalendarEventReminder reminder : reminders) {
				Log.d(TAG, "\tgot reminder: " + reminder.getMinutes());
			}

			Log.d(TAG, "\tnumber of reminders: " + reminders.size());

			List<CalendarEventInstance> instances = ev.getInstances();
			
			for (CalendarEventInstance instance : instances) {
				// Each instance is shown as a date and time range formatted for the stored
				// Context.
				Log.d(TAG, "\tgot instance: " + DateUtils.formatDateRange(mContext, instance.getBegin(), instance.getEnd(), DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE));
			}

			Log.d(TAG, "\tnumber of instances: " + instances.size());
		}
		catch (Exception e) {
			// Any failure, including a non-numeric id or no stored game for it, ends logging for
			// this event with a printed stack trace instead of propagating.
			e.printStackTrace();
		}
	}

	@Override
	public void log(List<CalendarEvent> events) {
		// Each event is looked up and logged on its own, so a failure on one does not stop the
		// rest.
		for (CalendarEvent event : events) {
			log(event);
		}
	}
}
