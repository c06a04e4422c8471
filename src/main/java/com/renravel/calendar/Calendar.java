package com.renravel.calendar;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Shares its simple name with java.util.Calendar, so a file that uses both must qualify one of
 * them. Every event method delegates to the event manager and always requests all related records
 * (CalendarEventManager.ALL). removeEvent goes through removeEventsByIds with a one-element list,
 * not through the manager's single-id removal. removeEvents hands the events over without passing
 * this calendar.
 */
public class Calendar {
	// data members
	private String mId;
	private String mName;
	private String mDisplayName;
	/**
	 * Not set by the constructor. Every event method dereferences it directly, so it must be
	 * assigned before the first event call.
	 */
	private CalendarEventManager mEventMgr;

	/**
	 * Get the calendar's id.
	 * 
	 * @return the id of the calendar
	 */
	public String getId() {
		return mId;
	}

	/**
	 * Set the calendar's id.
	 * 
	 * @param id	the id of the calendar
	 */
	public void setId(String id) {
		// addEvent stamps this id into each event before saving. Changing it only affects events
		// added afterwards.
		mId = id;
	}

	/**
	 * Get the calendar's internal name.
	 * 
	 * @return	the name of the calendar
	 */
	public String getName() {
		return mName;
	}

	/**
	 * Set the internal name of the calendar.
	 * 
	 * @param name	the name of the calendar
	 */
	public void setName(String name) {
		mName = name;
	}

	/**
	 * Get the calendar display name. This may be what is displayed in the
	 * calendar chooser instead of the internal name.
	 * 
	 * @return display name of the calendar
	 */
	public String getDisplayName() {
		return mDisplayName;
	}

	/**
	 * Set the calendar's display name.
	 * 
	 * @param displayName	the display name of the calendar
	 */
	public void setDisplayName(String displayName) {
		mDisplayName = displayName;
	}

	/**
	 * Get the calendar event manager for this calendar.
	 * 
	 * @return The calendar event manager.
	 * 
	 * @see CalendarEventManager
	 */
	public CalendarEventManager getCalendarEventManager() {
		return mEventMgr;
	}

	/**
	 * Set the calendar event manager for this calendar.
	 * 
	 * @param calEventMgr	the calendar event manager
	 * 
	 * @see CalendarEventManager
	 */
	public void setCalendarEventManager(CalendarEventManager calEventMgr) {
		// Replacing the manager redirects all later event calls. Events already saved through the
		// previous manager are not moved.
		mEventMgr = calEventMgr;
	}

	/**
	 * Get the string representation of the calendar object; this is just
	 * the calendar display name.
	 * 
	 * @return calendar display name
	 * 
	 * @see #getDisplayName()
	 */
	@Override
	public String toString() {
		// Returns the display name as stored, so it is null when the calendar was built with a
		// null display name.
		return mDisplayName;
	}

	/**
	 * Construct a calendar object for the given id, internal name, and
	 * display name.
	 * 
	 * @param id				id of the calendar
	 * @param name				internal name of the calendar
	 * @param displayName		display name of the calendar
	 */
	public Calendar(String id, String name, String displayName) {
		// The event manager stays null here and must be set with setCalendarEventManager before
		// any event method is called.
		super();
		mId = id;
		mName = name;
		mDisplayName = displayName;
	}

	/**
	 * Add an event to this calendar.
	 * 
	 * @param event	the event to add to the calendar
	 * 
	 * @throws CalendarException on error
	 */
	public void addEvent(CalendarEvent event) throws CalendarException {
		// set this calendar's id in the event object
		event.setCalendarId(mId);
		// save the event using the calendar event manager
		mEventMgr.saveCalendarEvent(event, CalendarEventManager.ALL);
	}

	/**
	 * Add a list of events to this calendar.
	 * 
	 * @param events	the list of events to add to the calendar
	 * 
	 * @throws CalendarException on error
	 */
	public void addEvents(List<CalendarEvent> events)
		throws CalendarException {
		// iterate the events and add each event
		for (CalendarEvent event : events) {
			// Each event gets this calendar's id and is saved in turn. The first failure
			// propagates and the remaining events are not attempted.
			addEvent(event);
		}
	}

	/**
	 * Remove an event from this calendar.
	 * 
	 * @param eventId	the event's id of the event to be removed from
	 *                  the calendar
	 * 
	 * @throws CalendarException on error
	 */
	public void removeEvent(String eventId)
		throws CalendarException {
		// build a list of event ids to remove
		List<String> eventIds = new ArrayList<String>();
		// add the given event id
		eventIds.add(eventId);
		// remove the event using the calendar event manager
		removeEventsByIds(eventIds);
	}

	/**
	 * Remove a list of events from this calendar.
	 * 
	 * @param events	the list of events to remove from the calendar
	 * 
	 * @throws CalendarException on error
	 */
	public void removeEvents(List<CalendarEvent> events)
		throws CalendarException {
		// remove the events using the calendar event manager
		mEventMgr.removeCalendarEvents(events);
	}

	/**
	 * Remove events from this calendar by event ids.
	 * 
	 * @param eventIds	the list of event ids of objects to remove from
	 *                  the calendar
	 * 
	 * @throws CalendarException on error
	 */
	public void removeEventsByIds(List<String> eventIds)
		throws CalendarException {
		// remove the events using the calendar event manager
		mEventMgr.removeCalendarEventsByIds(this, eventIds);
	}

	/**
	 * Get an event by event id.
	 * 
	 * @param eventId	the event id of the event to get
	 * 
	 * @return an event with the given event id
	 * 
	 * @throws CalendarException on error
	 */
	public CalendarEvent getEventById(String eventId)
		throws CalendarException {
		// get the event by id using the calendar event manager
		return mEventMgr.getCalendarEventById(this, eventId, CalendarEventManager.ALL);
	}

	/**
	 * Get events that contain the given title.
	 * 
	 * @param title		the title string to match in events
	 * @param maxEvents	maximum number of events to get
	 * 
	 * @return a list of events with the given title
	 * 
	 * @throws CalendarException on error
	 */
	public List<CalendarEvent> getEventsByTitle(String title, int maxEvents)
		throws CalendarException {
		// get the events by title using the calendar event manager
		return mEventMgr.getCalendarEventsByTitle(this, title, maxEvents, CalendarEventManager.ALL);
	}

	/**
	 * Get events that contain the given location.
	 * 
	 * @param loc		the location string to match in events
	 * @param maxEvents	maximum number of events to get
	 * 
	 * @return a list of events with the given location
	 * 
	 * @throws CalendarException on error
	 */
	public List<CalendarEvent> getEventsByLocation(String loc, int maxEvents)
		throws CalendarException {
		// get the events by location using the calendar event manager
		return mEventMgr.getCalendarEventsByLocation(this, loc, maxEvents, CalendarEventManager.ALL);
	}

	/**
	 * Get events with a start time falling within a given time range.
	 * 
	 * @param startTimeMin	minimum start time to consider
	 * @param startTimeMax	maximum start time to consider
	 * @param maxEvents		maximum number of events to get
	 * 
	 * @return a list of events starting within the given time range
	 * 
	 * @throws CalendarException on error
	 */
	public List<CalendarEvent> getEventsByStartTime(long startTimeMin,
											  	    long startTimeMax,
											  	    int maxEvents)
		throws CalendarException {
		// get the events by start time using the calendar event manager
		return mEventMgr.getCalendarEventsByStartTime(this, startTimeMin, startTimeMax, maxEvents, CalendarEventManager.ALL);
	}

	/**
	 * Get events based on either a single title or the query syntax using
	 * the conventions of uri query strings.  
	 * 
	 * <table class="datasheet">
	 * <tr class="datasheet-head">
	 * <td class="datasheet-cell">Format</td>
	 * <td class="datasheet-cell">Description</td>
	 * <td class="datasheet-cell">Example</td>
	 * </tr>
	 * <tr>
	 * <td class="datasheet-cell">$(PARAM1)</td>
	 * <td class="datasheet-cell">Event title to match</td>
	 * <td class="datasheet-cell">My Event Title</td>
	 * </tr>
	 * <tr>
	 * <td class="datasheet-cell">$(PARAM1)&$(PARAM2)</td>
	 * <td class="datasheet-cell">Query string with two parameters</td>
	 * <td class="datasheet-cell">location=Springfield&title=My Event Title</td>
	 * </tr>
	 * <tr>
	 * <td class="datasheet-cell">start=$(PARAM1)&end=$(PARAM2)</td>
	 * <td class="datasheet-cell">Query string with a start/end time range specified in milliseconds</td>
	 * <td class="datasheet-cell">start=13505588880000L&end=13508180880000</td>
	 * </tr>
	 * <tr>
	 * <td class="datasheet-cell">$(PARAM1)&$(PARAM2)&start=$(PARAM3)&end=$(PARAM4)</td>
	 * <td class="datasheet-cell">Query string with additional start/end time range (in milliseconds)</td>
	 * <td class="datasheet-cell">location=Springfield&title=My Event Title&start=13505588880000&end=13508180880000</td>
	 * </tr>
	 * </table>
	 * 
	 * @param query			query string
	 * @param maxEvents		maximum number of events to return
	 * 
	 * @return a list of events matching the query criteria
	 * 
	 * @throws CalendarException on error
	 */
	public List<CalendarEvent> getEvents(String query, int maxEvents)
		throws CalendarException {
		// get the events using the calendar event manager
		return mEventMgr.getCalendarEvents(this, query, maxEvents, CalendarEventManager.ALL);
	}

	/**
	 * Get the first event that matches the search and filter terms.
	 * 
	 * <table class="datasheet">
	 * <tr class="datasheet-head">
	 * <td class="datasheet-cell">Format</td>
	 * <td class="datasheet-cell">Description</td>
	 * <td class="datasheet-cell">Example</td>
	 * </tr>
	 * <tr>
	 * <td class="datasheet-cell">$(PARAM1)</td>
	 * <td class="datasheet-cell">Event title to match</td>
	 * <td class="datasheet-cell">My Event Title</td>
	 * </tr>
	 * <tr>
	 * <td class="datasheet-cell">$(PARAM1)&$(PARAM2)</td>
	 * <td class="datasheet-cell">Query string with two parameters</td>
	 * <td class="datasheet-cell">location=Springfield&title=My Event Title</td>
	 * </tr>
	 * <tr>
	 * <td class="datasheet-cell">start=$(PARAM1)&end=$(PARAM2)</td>
	 * <td class="datasheet-cell">Query string with a start/end time range specified in milliseconds</td>
	 * <td class="datasheet-cell">start=13505588880000L&end=13508180880000</td>
	 * </tr>
	 * <tr>
	 * <td class="datasheet-cell">$(PARAM1)&$(PARAM2)&start=$(PARAM3)&end=$(PARAM4)</td>
	 * <td class="datasheet-cell">Query string with additional start/end time range (in milliseconds)</td>
	 * <td class="datasheet-cell">location=Springfield&title=My Event Title&start=13505588880000&end=13508180880000</td>
	 * </tr>
	 * </table>
	 * 
	 * @param query			query string
	 * 
	 * @return the first event matching the query criteria
	 * 
	 * @throws CalendarException if there is no event matching the query or on error
	 */
	public CalendarEvent getFirstEvent(String query)
		throws CalendarException {
		// get the events using the calendar event manager
		List<CalendarEvent> events = mEventMgr.getCalendarEvents(this, query, 1, CalendarEventManager.ALL);
		// At most one event is requested, so the query's first match is the only candidate.
		Iterator<CalendarEvent> iterator = events.iterator();
		// if there was no search results
		if (!iterator.hasNext()) {
			// An empty result is reported as an exception rather than by returning null.
			throw new CalendarException("No events match query: " + query);
		}
		// return the first event in the list
		return iterator.next();
	}

	/**
	 * Add a "view" log for the given event.
	 * 
	 * @param event		Event being logged.
	 * 
	 * @throws CalendarException on error
	 */
	public void log(CalendarEvent event)
		throws CalendarException {
		// Unlike the other event methods, no calendar is passed; only the event goes to the
		// manager.
		mEventMgr.log(event);
	}
}
