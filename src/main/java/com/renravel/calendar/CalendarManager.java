package com.renravel.calendar;

import java.util.List;

/**
 * Every operation declares CalendarException, so even plain lookups must be handled. Only
 * getCalendars takes a provider id. Returned Calendar objects may still need an event manager set
 * before their event methods work.
 */
public interface CalendarManager {
	/**
	 * Get a list of all calendars.
	 * 
	 * @param providerId	calendar service provider id
	 * @return list of Calendar objects
	 * 
	 * @throws CalendarException on error
	 */
	public List<Calendar> getCalendars(String providerId)
		throws CalendarException;
	/**
	 * Get a list of calendars with a given display name.
	 * 
	 * @param name		search string to match in calendar names
	 * @return list of Calendar objects
	 * 
	 * @throws CalendarException on error
	 */
	public List<Calendar> getCalendarsByName(String name)
		throws CalendarException;
	/**
	 * Get the calendar with a given id.
	 * 
	 * @param calendarId	calendar's id
	 * @return Calendar object for the given id
	 * 
	 * @throws CalendarException on error
	 */
	public Calendar getCalendarById(String calendarId)
		throws CalendarException;
	/**
	 * Create a calendar in the default calendar service provider
	 * account.
	 * 
	 * @param name		calendar name
	 * @return newly created calendar object
	 * 
	 * @throws CalendarException on error
	 */
	public Calendar createCalendar(String name)
		throws CalendarException;
	/**
	 * Remove a calendar with the given id.
	 * 
	 * @param calendarId	calendar id
	 * 
	 * @throws CalendarException on error
	 */
	public void removeCalendar(String calendarId)
		throws CalendarException;
}
