package com.renravel.calendar;

import java.util.List;

/**
 * Calendar routes all event storage, removal, lookup and logging through subclasses of this class.
 */
public abstract class CalendarEventManager {
	/**
	 * The option flags are distinct bits and combine with |. ALL is 1 | 2 | 4 = 7. Test a single
	 * option with (flags & REMINDERS) != 0. NONE asks for none of the related records.
	 */
	public static final int NONE = 0;
	public static final int ATTENDEES = 1;
	public static final int REMINDERS = 2;
	public static final int INSTANCES = 4;
	public static final int ALL = ATTENDEES | REMINDERS | INSTANCES;

	// 364 days in milliseconds
	protected long mEventQueryWindowStart = 364L * 24 * 60 * 60 * 1000;
	/**
	 * 364 * 24 * 60 * 60 * 1000 = 31,449,600,000 ms. This is above the int maximum of about 2.1e9,
	 * so the L on the first factor is what keeps the product from overflowing.
	 */
	protected long mEventQueryWindowEnd = 364L * 24 * 60 * 60 * 1000;

	/**
	 * Save calendar event.
	 * 
	 * <p>
	 * The CalendarEvent object should be initialized collecting all
	 * required information, as well as desired options and additional
	 * fields to be saved.
	 * </p>
	 * 
	 * <p>
	 * upon successful completion the following fields of the
	 * CalendarEvent object will be updated and accessible by:
	 * </p>
	 * 
	 * <table class="datasheet">
	 * <tr class="datasheet-head">
	 * <td class="datasheet-cell">Field</td>
	 * <td class="datasheet-cell">Description</td>
	 * <td class="datasheet-cell">Methods</td>
	 * </tr>
	 * <tr>
	 * <td class="datasheet-cell"><i>id</i></td>
	 * <td class="datasheet-cell">unique event id for this event</td>
	 * <td class="datasheet-cell">{@link CalendarEvent#getId()}, {@link CalendarEvent#setId(String)}</td>
	 * </tr>
	 * <tr>
	 * <td class="datasheet-cell"><i>calendarId</i></td>
	 * <td class="datasheet-cell">id of the calendar of this event</td>
	 * <td class="datasheet-cell">{@link CalendarEvent#getCalendarId()}, {@link CalendarEvent#setCalendarId(String)}</td>
	 * </tr>
	 * <tr>
	 * <td class="datasheet-cell"><i>attendees</i></td>
	 * <td class="datasheet-cell">list of attendees for a given flags option</td>
	 * <td class="datasheet-cell">{@link CalendarEvent#getAttendees()}, {@link CalendarEvent#addAttendees(List)}</td>
	 * </tr>
	 * <tr>
	 * <td class="datasheet-cell"><i>instances</i></td>
	 * <td class="datasheet-cell">list of instances for a repeating event</td>
	 * <td class="datasheet-cell">{@link CalendarEvent#getInstances()}, {@link CalendarEvent#setInstances(List)}</td>
	 * </tr>
	 * <tr>
	 * <td class="datasheet-cell"><i>reminders</i></td>
	 * <td class="datasheet-cell">list of reminders for this event for a given flags option</td>
	 * <td class="datasheet-cell">{@link CalendarEvent#getReminders()}, {@link CalendarEvent#setReminders(List)}</td>
	 * </tr>
	 * </table>
	 * 
	 * @param calendarEvent	CalendarEvent to store.
	 * @param flags 		Save flags.
	 * 
	 * @see {@link #ATTENDEES}, {@link #INSTANCES}, {@link #REMINDERS}, {@link #ALL}
	 * 
	 * @throws CalendarException on error
	 */
	public abstract void saveCalendarEvent(CalendarEvent calendarEvent,
										   int flags)
										   throws CalendarException;

	/**
	 * Remove calendar event.
	 * 
	 * @param calendarEvent	{@link CalendarEvent} to remove.
	 * 
	 * @throws CalendarException on error
	 */
	public abstract void removeCalendarEvent(CalendarEvent calendarEvent)
		throws CalendarException;

	/**
	 * Remove list of calendar events.
	 * 
	 * @param calendarEvents	List of {@link CalendarEvent}s to remove.
	 * 
	 * @throws CalendarException on error
	 */
	public abstract void removeCalendarEvents(List<CalendarEvent> calendarEvents)
		throws CalendarException;

	/**
	 * Remove a calendar event by event id.
	 * 
	 * @param calendar		Calendar containing the event.
	 * @param id			id of the {@link CalendarEvent} to remove.
	 * 
	 * @throws CalendarException on error
	 */
	public abstract void removeCalendarEvent(Calendar calendar,
											 String id)
											 throws CalendarException;

	/**
	 * Remove calendar events by event ids.
	 * 
	 * @param calendar		Calendar containing events.
	 * @param ids			List of {@link CalendarEvent} ids to remove.
	 * 
	 * @throws CalendarException on error
	 */
	public abstract void removeCalendarEventsByIds(Calendar calendar,
												   List<String> ids)
												   throws CalendarException;

	/**
	 * Get a specific calendar event.
	 * 
	 * @param calendar		Calendar to search for event.
	 * @param id			id string of the CalendarEvent to retrieve.
	 * @param flags	 		Options sharing flags.
	 * 
	 * @return CalendarEvent from calendar.
	 * 
	 * @throws CalendarException on error
	 */
	public abstract CalendarEvent getCalendarEventById(Calendar calendar,
													   String id,
													   int flags)
													   throws CalendarException;

	/**
	 * Get list of calendar events by title.
	 * 
	 * @param calendar		calendar to search
	 * @param title	 		title string to match
	 * @param maxEvents	 	maximum number of events to retrieve
	 * @param flags	 		options sharing flags
	 * 
	 * @return List of CalendarEvent matching search.
	 * 
	 * @throws CalendarException
	 */
	public abstract List<CalendarEvent> getCalendarEventsByTitle(Calendar calendar,
																  String title,
																  int maxEvents,
																  int flags)
																  throws CalendarException;

	/**
	 * Get list of calendar events by location.
	 * 
	 * @param calendar		calendar to search
	 * @param location	 	location string to match
	 * @param maxEvents	 	maximum number of events to retrieve
	 * @param flags	 		options sharing flags
	 * 
	 * @return List of CalendarEvent matching search.
	 * 
	 * @throws CalendarException
	 */
	public abstract List<CalendarEvent> getCalendarEventsByLocation(Calendar calendar,
																	 String location,
																	 int maxEvents,
																	 int flags)
																	 throws CalendarException;

	/**
	 * Get list of calendar events matching time range using event start time.
	 * 
	 * @param calendar		calendar to search
	 * @param startMin	 	minimum start time to consider
	 * @param startMax	 	maximum start time to consider
	 * @param maxEvents	 	maximum number of events to retrieve
	 * @param flags	 		options sharing flags
	 * 
	 * @return List of CalendarEvent matching search.
	 * 
	 * @throws CalendarException
	 */
	public abstract List<CalendarEvent> getCalendarEventsByStartTime(Calendar calendar,
																	  long startMin,
																	  long startMax,
																	  int maxEvents,
																	  int flags)
																	  throws CalendarException;

	/**
	 * Get list of calendar events based on either a title or the query
	 * syntax using the conventions of uri query strings.  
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
	 * @param calendar		calendar to search
	 * @param query			query string
	 * @param maxEvents		maximum number of events to return
	 * @param flags			options sharing flags
	 * 
	 * @return List of CalendarEvent matching search criteria.
	 * 
	 * @throws CalendarException on error
	 */
	public abstract List<CalendarEvent> getCalendarEvents(Calendar calendar,
														   String query,
														   int maxEvents,
														   int flags)
														   throws CalendarException;

	/**
	 * Both arguments are spans in milliseconds, like the defaults above, not absolute times.
	 * "before" replaces the start span and "after" the end span. No sign or range check is made.
	 */
	public void setEventQueryWindow(long before, long after)
	{
		mEventQueryWindowStart = before;
		mEventQueryWindowEnd = after;
	}

	/**
	 * Unlike the other operations, neither log overload declares CalendarException. Calendar.log
	 * still declares it for its own callers.
	 */
	public abstract void log(CalendarEvent calendarEvent);

	public abstract void log(List<CalendarEvent> calendarEvents);
}
