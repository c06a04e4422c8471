/*
 * Reads the device's calendar list through the calendar content provider, picking the provider URI
 * once at construction from the API level. Every lookup funnels into the private
 * getCalendars(query, args), which runs a managed query for id, name and display name. It wraps
 * each named row in a Calendar, and all of them share one PreIcsCalendarEventManager built on the
 * same Activity. Creating or removing calendars is refused with a CalendarException.
 */
package com.renravel.calendar.concrete.preics;

import android.app.Activity;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;

import com.renravel.calendar.Calendar;
import com.renravel.calendar.CalendarEventManager;
import com.renravel.calendar.CalendarException;
import com.renravel.calendar.CalendarManager;

import java.util.ArrayList;
import java.util.List;

/**
 * PreIcsCalendarManager is the implementation of the abstract CalendarManager object
 * for android versions prior to ICS (i.e., versions prior to 4.X, API level 14).
 */
public class PreIcsCalendarManager implements CalendarManager {
	public static final String TAG = "PreIcsCalendarManager";

	public static final String CALENDAR_ID_KEY = "_id";
	public static final String CALENDAR_NAME_KEY = "name";
	public static final String CALENDAR_DISPLAY_NAME_KEY = "displayName";
	
	protected static final String PRE8_CALENDAR_URI = "content://calendar/calendars";
	protected static final String POST7_CALENDAR_URI = "content://com.android.calendar/calendars";
	
	protected Activity mActivity;
	protected Uri mCalUri;
	
	public PreIcsCalendarManager(Activity activity) {
		mActivity = activity;
		// API level 8 and up use the com.android.calendar authority; lower levels use the older
		// calendar authority.
		if (Build.VERSION.SDK_INT >= 8) {
			mCalUri = Uri.parse(POST7_CALENDAR_URI); 
		}
		else {
			mCalUri = Uri.parse(PRE8_CALENDAR_URI);
		}
	}
	
	public void setActivity(Activity activity) {
		mActivity = activity;
	}
	
	@Override
	public Calendar getCalendarById(String id) throws CalendarException {
		
		// The id is bound through the ? placeholder, so it is passed as a selection argument
		// rather than spliced into the clause; only the first matching row is returned, or null
		// when none match.
		List<Calendar> cals = getCalendars(CALENDAR_ID_KEY + "=?", new String[] {id});
		
		if (cals.size() > 0) {
			return cals.get(0);
		}
		return null;
	}

	@Override
	public List<Calendar> getCalendarsByName(String name) throws CalendarException {
		return getCalendars(CALENDAR_NAME_KEY + "=?", new String[] {name});
	}

	@Override
	public List<Calendar> getCalendars(String query) throws CalendarException {
		
		// The caller's clause is used as given, with no selection arguments; a null clause selects
		// every calendar.
		return getCalendars(query, null);
	}

	private List<Calendar> getCalendars(String query, String[] selectionArgs) throws CalendarException {
		
		ArrayList<Calendar> results = new ArrayList<Calendar>();
		
		String [] proj =
			{CALENDAR_ID_KEY ,
			CALENDAR_NAME_KEY,
			CALENDAR_DISPLAY_NAME_KEY};
			
		Cursor cal = mActivity.managedQuery(mCalUri, proj, query, selectionArgs, null);  

		if (cal != null) {
			if (cal.moveToFirst()) {
				
				int idCol = cal.getColumnIndex(CALENDAR_ID_KEY);
				int nameCol = cal.getColumnIndex(CALENDAR_NAME_KEY);
				int displayNameCol = cal.getColumnIndex(CALENDAR_DISPLAY_NAME_KEY);
				
				// One event manager is created per query and shared by every Calendar built from
				// its rows.
				CalendarEventManager eventManager = new PreIcsCalendarEventManager(mActivity);
				
				do {
					
					// these need to be Strings for the abstract calendar
					String calID = cal.getString(idCol);
					String calName = cal.getString(nameCol);
					String calDisplayName = cal.getString(displayNameCol);
					
					// only calendars that have a name are added to the result list
					if (calName != null) {
						
						Calendar calendar = new Calendar(calID, calName, calDisplayName);
						calendar.setCalendarEventManager(eventManager);

						results.add(calendar);
					}
				} 
				while (cal.moveToNext());
			}
			// The cursor is released from the Activity's management first, so the Activity stops
			// tracking it before it is closed here.
			mActivity.stopManagingCursor(cal);
			cal.close();
		}

		// Empty when the provider returns no cursor, no rows, or only rows without a name.
		return results;
	}

	@Override
	public Calendar createCalendar(String name) throws CalendarException {
		throw new CalendarException("createCalendar: cannot create a calendar outside a SyncAdapter.");
	}

	@Override
	public void removeCalendar(String calendarId) throws CalendarException {
		throw new CalendarException("removeCalendar: cannot remove a calendar outside a SyncAdapter.");
	}
}
