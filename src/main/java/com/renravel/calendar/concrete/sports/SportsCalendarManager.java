/*
 * Hands out Calendar objects that all stand for the one sports table behind a SportsDBHelper, each
 * named after the database and given a fresh SportsCalendarEventManager. Every lookup and
 * getCalendars builds a new Calendar, ignoring its id, name or query argument.
 */
package com.renravel.calendar.concrete.sports;

import android.content.Context;

import com.renravel.calendar.Calendar;
import com.renravel.calendar.CalendarException;
import com.renravel.calendar.CalendarManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Sports Calendar Manager is the implementation of the abstract CalendarManager object for dealing with
 * sports event data. It must be created with a Sports DB Helper object to access sports data.
 */
public class SportsCalendarManager implements CalendarManager {
	
	/**
	 * Static, so ids increase across every manager instance in the process: the first Calendar
	 * gets "0", the next "1", and so on.
	 */
	private static int sNextCalendarId = 0;

	private Context mContext;
	
	private SportsDBHelper mDbHelper;
	
	public SportsCalendarManager(Context context, SportsDBHelper helper) {
		
		mContext = context;
		
		mDbHelper = helper;
	}
	
	public void setContext(Context context) {
		
		mContext = context;
	}
	
	@Override
	public Calendar getCalendarById(String id) throws CalendarException {
		
		// The requested id is not used; the result carries the next counter value.
		return createCalendar(null);
	}

	@Override
	public List<Calendar> getCalendarsByName(String name)
			throws CalendarException {
		
		List<Calendar> calList = new ArrayList<Calendar>();
		
		calList.add(createCalendar(name));

		return calList;
	}

	@Override
	public List<Calendar> getCalendars(String query) throws CalendarException {
		
		return getCalendarsByName(null);
	}

	@Override
	public Calendar createCalendar(String name) throws CalendarException {
		
		// Both name and display name come from the database name, not the name argument.
		Calendar calendar = new Calendar(Integer.valueOf(sNextCalendarId++).toString(), mDbHelper.getDbName(), mDbHelper.getDbName());
		calendar.setCalendarEventManager(new SportsCalendarEventManager(mContext, mDbHelper));
		
		return calendar;
	}

	@Override
	public void removeCalendar(String calendarId) throws CalendarException {
		
	}
}
