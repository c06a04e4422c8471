/*
 * Maps calendar events between the app's CalendarEvent model and the Android calendar content
 * provider, along with their attendees, reminders and recurring instances. The constructor picks
 * the provider's content URIs once, based on the API level, and every later call goes through the
 * Activity's ContentResolver or its managedQuery. Saving writes the event row first, so that a new
 * event has an id. Its attendees and reminders are written after that, under that id. Reads run
 * one event query and then, for each event and depending on the includeParams flags, further
 * queries for its attendees, reminders and instances. Event, attendee and status values are
 * translated to the provider's integer codes in both directions.
 */
package com.renravel.calendar.concrete.preics;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.Build;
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
import java.util.Date;
import java.util.List;

/**
 * Uses the old single calendar URIs and plain column names, not a contract class, so the same code
 * can run on both provider authorities.
 */
public class PreIcsCalendarEventManager extends CalendarEventManager {
	private static final String TAG = "PreIcsCalendarEventManager";

	/**
	 * Supplies the ContentResolver for writes and deletes, managedQuery for reads, and the Context
	 * that DateUtils formatting needs.
	 */
	private Activity mActivity;

	/**
	 * Content URIs under the "calendar" authority, used when the device is below API level 8.
	 */
	protected static final String PRE8_EVENT_URI = "content://calendar/events";
	protected static final String PRE8_INSTANCE_URI = "content://calendar/instances";
	protected static final String PRE8_REMINDER_URI = "content://calendar/reminders";
	protected static final String PRE8_ATTENDEE_URI = "content://calendar/attendees";

	/**
	 * Content URIs under the "com.android.calendar" authority, used from API level 8 (FROYO)
	 * upward.
	 */
	protected static final String POST7_EVENT_URI = "content://com.android.calendar/events";
	protected static final String POST7_INSTANCE_URI = "content://com.android.calendar/instances";
	protected static final String POST7_REMINDER_URI = "content://com.android.calendar/reminders";
	protected static final String POST7_ATTENDEE_URI = "content://com.android.calendar/attendees";

	/**
	 * Set only in the constructor, to the PRE8 or POST7 variants as a matched group of four, so
	 * all tables are addressed under one authority.
	 */
	private Uri mCalEventUri;
	private Uri mCalInstanceUri;
	private Uri mCalReminderUri;
	private Uri mCalAttendeeUri;

	/**
	 * Column names in the provider's events table; they serve both as ContentValues keys when
	 * saving and as projection entries when querying.
	 */
	public static final String EVENT_ID_KEY 			= "_id";
	public static final String EVENT_CALENDAR_ID_KEY 	= "calendar_id";
	public static final String EVENT_TITLE_KEY 			= "title";
	public static final String EVENT_DESCRIPTION_KEY 	= "description";
	public static final String EVENT_LOCATION_KEY 		= "eventLocation";
	public static final String EVENT_START_KEY 			= "dtstart";
	public static final String EVENT_END_KEY 			= "dtend";
	public static final String EVENT_TIME_ZONE_KEY 		= "eventTimezone";
	public static final String EVENT_ALL_DAY_KEY		= "allDay";
	public static final String EVENT_STATUS_KEY			= "eventStatus";
	public static final String EVENT_HAS_ALARM_KEY		= "hasAlarm";

	/**
	 * Column names in the instances table, where each row is one concrete occurrence of an event,
	 * linked back by event_id.
	 */
	public static final String INSTANCE_ID_KEY			= "_id";
	public static final String INSTANCE_EVENT_ID_KEY	= "event_id";
	public static final String INSTANCE_BEGIN_KEY		= "begin";
	public static final String INSTANCE_END_KEY			= "end";
	public static final String INSTANCE_START_DAY_KEY	= "startDay";
	public static final String INSTANCE_END_DAY_KEY		= "endDay";
	public static final String INSTANCE_START_MINUTE_KEY= "startMinute";
	public static final String INSTANCE_END_MINUTE_KEY	= "endMinute";

	/**
	 * Column names in the reminders table; each row belongs to one event through event_id.
	 */
	public static final String REMINDER_ID_KEY		= "_id";
	public static final String REMINDER_EVENT_ID_KEY= "event_id";
	public static final String REMINDER_MINUTES_KEY	= "minutes";
	public static final String REMINDER_METHOD_KEY	= "method";

	/**
	 * Column names in the attendees table; each row belongs to one event through event_id.
	 */
	public static final String ATTENDEE_ID_KEY		= "_id";
	public static final String ATTENDEE_EVENT_ID_KEY= "event_id";
	public static final String ATTENDEE_NAME_KEY	= "attendeeName";
	public static final String ATTENDEE_EMAIL_KEY	= "attendeeEmail";
	public static final String ATTENDEE_STATUS_KEY	= "attendeeStatus";

	public PreIcsCalendarEventManager( Activity activity ) {
		Log.d(TAG, "PreIcsCalendarEventManager");
		this.mActivity = activity;

		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO )
		{
			mCalEventUri = Uri.parse(POST7_EVENT_URI);
			mCalInstanceUri = Uri.parse(POST7_INSTANCE_URI);
			mCalReminderUri = Uri.parse(POST7_REMINDER_URI);
			mCalAttendeeUri = Uri.parse(POST7_ATTENDEE_URI);
		}
		else
		{
			mCalEventUri = Uri.parse(PRE8_EVENT_URI);
			mCalInstanceUri = Uri.parse(PRE8_INSTANCE_URI);
			mCalReminderUri = Uri.parse(PRE8_REMINDER_URI);
			mCalAttendeeUri = Uri.parse(PRE8_ATTENDEE_URI);
		}
	}

	/**
	 * Writes one event, inserting it when it has no id and updating it otherwise, then writes its
	 * attendees and/or reminders if the matching flags are set in includeParams. On insert, the
	 * new id is stored back into calendarEvent, so the child rows and any later save use it.
	 */
	@Override
	public void saveCalendarEvent( CalendarEvent calendarEvent, int includeParams ) throws CalendarException {
		Log.d(TAG, "saveCalendarEvent: " + calendarEvent.getTitle());
		Uri l_uri;

		// prepare calendar event data - put attendees, reminders, and instances separately
		final ContentValues l_eventContentValues = new ContentValues();
		l_eventContentValues.put( EVENT_CALENDAR_ID_KEY, calendarEvent.getCalendarId() );
		l_eventContentValues.put( EVENT_TITLE_KEY, calendarEvent.getTitle() );
		l_eventContentValues.put( EVENT_DESCRIPTION_KEY, calendarEvent.getDescription() );
		l_eventContentValues.put( EVENT_LOCATION_KEY, calendarEvent.getLocation() );
		l_eventContentValues.put( EVENT_START_KEY, calendarEvent.getStart() );
		l_eventContentValues.put( EVENT_END_KEY, calendarEvent.getEnd() );
		l_eventContentValues.put( EVENT_TIME_ZONE_KEY, calendarEvent.getTimeZone() );
		// The provider stores booleans as integers, so true becomes 1 and false becomes 0;
		// getCalendarEvents reads any non-zero value back as true.
		l_eventContentValues.put( EVENT_ALL_DAY_KEY, calendarEvent.isAllDay() ? 1 : 0 );
		// Every saved event gets status code 1, which getCalendarEvents maps to confirmed,
		// whatever status the model held.
		l_eventContentValues.put( EVENT_STATUS_KEY, 1 );
		l_eventContentValues.put( EVENT_HAS_ALARM_KEY, calendarEvent.hasAlarm() ? 1 : 0 );

		final ContentResolver l_contentResolver = mActivity.getContentResolver();

		// A null id is the marker for a new event. Any other value is treated as the numeric id of
		// an existing row.
		if( calendarEvent.getId() == null ) {	// insert calendar event item into db (no id yet)
			l_uri = l_contentResolver.insert( mCalEventUri, l_eventContentValues );
			if( l_uri == null ) {
				throw new CalendarException( "Unable to add event " + calendarEvent.getTitle() );
			} else {
				// The provider returns the new row's URI, and its last segment is the id; for
				// example, .../events/42 gives the id "42".
				final String l_lastPath = l_uri.getLastPathSegment();
				calendarEvent.setId( l_lastPath );
				Log.v("++++++test", l_uri.toString());
			}
		} else {								// id already exists, just update
			// The id has to parse as an int here. A non-numeric id throws NumberFormatException
			// before any provider call is made.
			l_uri = ContentUris.withAppendedId( mCalEventUri, Integer.parseInt( calendarEvent.getId() ) );
			final int numUpdated = l_contentResolver.update( l_uri, l_eventContentValues, null, null );

			// Anything other than exactly one row, whether zero for a missing id or more, is
			// reported as a failure. At that point the attendees and reminders have not been
			// touched.
			if( numUpdated != 1 ) {
				throw new CalendarException( "Unable to update event " + calendarEvent.getTitle() );
			}
		}

		//  add/modify attendees (flag 1) and reminders (flag 2)
		//  instances are handled by android
		if( ( includeParams & ATTENDEES ) != 0 ) {
			saveAttendees( calendarEvent );
		}
		if( ( includeParams & REMINDERS ) != 0 ) {
			saveReminders( calendarEvent );
		}

		// Reads the event's children back from the provider and logs them, so the log reflects
		// what was stored, not the in-memory object.
		log( calendarEvent );
	}

	/**
	 * Issues one provider delete per event, in list order. An empty list does nothing.
	 */
	@Override
	public void removeCalendarEvents( List<CalendarEvent> calendarEvents ) throws CalendarException {
		Log.d(TAG, "removeCalendarEvents");
		// remove all events in list one-by-one
		for( CalendarEvent l_calendarEvent : calendarEvents ) {
			removeCalendarEvent( null, l_calendarEvent.getId() );
		}
	}

	/**
	 * Deletes by the event's id alone; no Calendar is passed on.
	 */
	@Override
	public void removeCalendarEvent( CalendarEvent calendarEvent ) throws CalendarException {
		Log.d(TAG, "removeCalendarEvent(CalendarEvent)");
		removeCalendarEvent( null, calendarEvent.getId() );
	}

	/**
	 * Addresses the row directly by appending the id to the events URI, e.g. .../events/42, so no
	 * selection string is needed. The number of deleted rows is not checked.
	 */
	@Override
	public void removeCalendarEvent( Calendar calendar, String eventId ) throws CalendarException {
		Log.d(TAG, "removeCalendarEvent(Calendar, String)");

		Log.d(TAG, "\tremoving event " + eventId);

		// delete event from calendar
		final Uri l_eventUri = Uri.withAppendedPath( mCalEventUri, eventId );
		final ContentResolver l_contentResolver = mActivity.getContentResolver();

		// Deleting the event row is the only call made here. Its attendee, reminder and instance
		// rows are not deleted by this code.
		l_contentResolver.delete( l_eventUri, null, null );
	}

	@Override
	public void removeCalendarEventsByIds( Calendar calendar, List<String> eventIds ) throws CalendarException {
		Log.d(TAG, "removeCalendarEventsById");

		// remove events as single query
		final StringBuilder l_query = new StringBuilder();
		// Builds one "_id=?" placeholder per id joined by " or ", so three ids give "_id=? or
		// _id=? or _id=?". The arguments array keeps the list order and so lines up with the
		// placeholders. An empty list deletes nothing.
		if( eventIds.isEmpty() ) {
			// Returning here also keeps the delete below from running with an empty selection
			// string.
			return;
		}
		boolean l_first = true;
		for( String l_eventId : eventIds ) {
			if( l_first ) {
				l_first = false;
			} else {
				l_query.append( " or " );
			}
			l_query.append( PreIcsCalendarEventManager.EVENT_ID_KEY );
			l_query.append( "=?" );
		}

		final ContentResolver l_contentResolver = mActivity.getContentResolver();

		// Passing the ids as selection arguments instead of concatenating them means the provider
		// binds them, so no escaping is needed.
		l_contentResolver.delete( mCalEventUri, l_query.toString(), eventIds.toArray( new String[ eventIds.size() ] ) );
	}

	/**
	 * Looks the event up through the general query with a limit of one. It throws
	 * CalendarException instead of returning null when no row matches.
	 */
	@Override
	public CalendarEvent getCalendarEventById( Calendar calendar, String eventId, int includeParams ) throws CalendarException {
		Log.d(TAG, "getCalendarEventById: " + eventId);

		// sqlEscapeString quotes the value and doubles any single quotes inside it, so the id "7"
		// gives the selection _id='7'.
		final List<CalendarEvent>  l_calendarEvents
		 = getCalendarEvents( calendar, EVENT_ID_KEY + "="
				+ ( eventId == null ? null : DatabaseUtils.sqlEscapeString( eventId ) ), 1, includeParams );

		if( l_calendarEvents.size() > 0 ) {
			return l_calendarEvents.get( 0 );
		} else {
			throw new CalendarException( "Event ID " + eventId + " does not exist." );
		}
	}

	/**
	 * Exact match on the title column. The value is escaped and quoted the same way as in
	 * getCalendarEventById, so a title containing an apostrophe still forms a valid selection.
	 */
	@Override
	public List<CalendarEvent> getCalendarEventsByTitle( Calendar calendar, String title, int maxEvents, int includeParams ) throws CalendarException {
		Log.d(TAG, "getCalendarEventByTitle: " + title);

		return getCalendarEvents( calendar, EVENT_TITLE_KEY + "="
				+ ( title == null ? null : DatabaseUtils.sqlEscapeString( title ) ), maxEvents, includeParams );
	}

	/**
	 * Exact match on the location column, with the value escaped and quoted before it is
	 * concatenated into the selection.
	 */
	@Override
	public List<CalendarEvent> getCalendarEventsByLocation( Calendar calendar, String Location, int maxEvents, int includeParams ) throws CalendarException {
		Log.d(TAG, "getCalendarEventByLocation: " + Location);

		return getCalendarEvents( calendar, EVENT_LOCATION_KEY + "="
				+ ( Location == null ? null : DatabaseUtils.sqlEscapeString( Location ) ), maxEvents, includeParams );
	}

	/**
	 * The range is inclusive at both ends; for example, bounds 1000 and 2000 match events starting
	 * at 1000, at 2000 and at anything in between.
	 */
	@Override
	public List<CalendarEvent> getCalendarEventsByStartTime( Calendar calendar, long startTimeGTE, long startTimeLTE, int maxEvents, int includeParams ) throws CalendarException {
		Log.d(TAG, "getCalendarEventByStartTime: " +
				DateUtils.formatDateRange( mActivity, startTimeGTE, startTimeLTE, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME ) );

		// Both bounds are applied to the start time: the event must start at or after startTimeGTE
		// and at or before startTimeLTE, wherever it ends.
		// The longs are concatenated as plain numbers, so no escaping is needed.
		final String l_query = EVENT_START_KEY + ">=" + startTimeGTE + " and " + EVENT_START_KEY + "<=" + startTimeLTE;
		// The bounds are already in the query string, so no selection arguments are passed.
		return getCalendarEvents( calendar, l_query, maxEvents, includeParams );
	}

	/**
	 * Runs the given selection string directly against the events table, without arguments, so
	 * callers must escape any values they embed. Rows come back newest start first, ties broken by
	 * the later end. maxEvents of 0 means no limit. Child rows are fetched per event, one extra
	 * query per requested flag.
	 */
	@Override
	public List<CalendarEvent> getCalendarEvents( Calendar calendar, String query, int maxEvents, int includeParams )  throws CalendarException {
		Log.d(TAG, "getCalendarEvents: " + query);

		// The numbered order matters: the column-index lookups below reach these names by
		// position.
		final String[] l_eventProjection = new String[]{	// return these fields
				EVENT_ID_KEY, 			// 0
				EVENT_CALENDAR_ID_KEY, 	// 1
				EVENT_TITLE_KEY, 		// 2
				EVENT_DESCRIPTION_KEY, 	// 3
				EVENT_LOCATION_KEY,		// 4
				EVENT_START_KEY, 		// 5
				EVENT_END_KEY, 			// 6
				EVENT_TIME_ZONE_KEY, 	// 7
				EVENT_ALL_DAY_KEY, 		// 8
				EVENT_STATUS_KEY, 		// 9
				EVENT_HAS_ALARM_KEY };	// 10

		// The Activity manages this cursor's lifecycle, so it is not closed here.
		final Cursor l_managedCursor = mActivity.managedQuery( mCalEventUri, l_eventProjection,
				query, null,
				EVENT_START_KEY + " DESC, " +  EVENT_END_KEY + " DESC" );

		final List<CalendarEvent> l_calendarEvents = new ArrayList<CalendarEvent>();

		// An empty result skips the block and returns an empty list, not null.
		if( l_managedCursor.moveToFirst() ) {
			// Indices are resolved once per query and reused for every row.
			int l_colId 			= l_managedCursor.getColumnIndex( l_eventProjection[ 0 ] );
			int l_colCalendarId 	= l_managedCursor.getColumnIndex( l_eventProjection[ 1 ] );
			int l_colTitle 			= l_managedCursor.getColumnIndex( l_eventProjection[ 2 ] );
			int l_colDescription 	= l_managedCursor.getColumnIndex( l_eventProjection[ 3 ] );
			int l_colLocation	 	= l_managedCursor.getColumnIndex( l_eventProjection[ 4 ] );
			int l_colStart 			= l_managedCursor.getColumnIndex( l_eventProjection[ 5 ] );
			int l_colEnd 			= l_managedCursor.getColumnIndex( l_eventProjection[ 6 ] );
			int l_colTimeZone 		= l_managedCursor.getColumnIndex( l_eventProjection[ 7 ] );
			int l_colAllDay 		= l_managedCursor.getColumnIndex( l_eventProjection[ 8 ] );
			int l_colEventStatus 	= l_managedCursor.getColumnIndex( l_eventProjection[ 9 ] );
			int l_colHasAlarm 		= l_managedCursor.getColumnIndex( l_eventProjection[ 10 ] );
			// Counts rows built so far, for the maxEvents check in the loop condition.
			int l_cnt 				= 0;

			do {
				// get calendar data for list from query cursor
				final CalendarEvent l_calendarEvent = new CalendarEvent();
				l_calendarEvent.setId( l_managedCursor.getString( l_colId ) );
				l_calendarEvent.setCalendarId( l_managedCursor.getString( l_colCalendarId ) );
				l_calendarEvent.setTitle( l_managedCursor.getString( l_colTitle ) );
				l_calendarEvent.setDescription( l_managedCursor.getString( l_colDescription ) );
				l_calendarEvent.setLocation( l_managedCursor.getString( l_colLocation ) );
				l_calendarEvent.setStart( l_managedCursor.getLong( l_colStart ) );
				l_calendarEvent.setEnd( l_managedCursor.getLong( l_colEnd ) );
				l_calendarEvent.setTimeZone( l_managedCursor.getString( l_colTimeZone ) );
				l_calendarEvent.setAllDay( l_managedCursor.getInt( l_colAllDay ) != 0 );
				// watch for null status - default to awaiting if none
				switch( l_managedCursor.getInt( l_colEventStatus ) ) {
				// The provider's status codes are 0 awaiting, 1 confirmed, 2 canceled and 4
				// tentative. The same table appears in getAttendees and, in reverse, in
				// saveAttendees.
				case 0:
					l_calendarEvent.setStatus( CalendarEvent.Status.awaiting );
					break;
				case 1:
					l_calendarEvent.setStatus( CalendarEvent.Status.confirmed );
					break;
				case 2:
					l_calendarEvent.setStatus( CalendarEvent.Status.canceled );
					break;
				case 4:
					l_calendarEvent.setStatus( CalendarEvent.Status.tentative );
					break;
				default:
					l_calendarEvent.setStatus( CalendarEvent.Status.awaiting );
					break;
				}
				// The event is added to the list before its children are loaded, so a
				// CalendarException thrown by a child query ends the whole call.
				l_calendarEvent.setHasAlarm( l_managedCursor.getInt( l_colHasAlarm ) != 0 );
				l_calendarEvents.add( l_calendarEvent );
				l_cnt++;

				// get any attendees (1), reminders (2) or instances (4) if requested here
				if( ( includeParams & ATTENDEES ) != 0 ) {
					l_calendarEvent.addAttendees( getAttendees( l_calendarEvent.getId(), 0 ) );
				}
				if( ( includeParams & REMINDERS ) != 0 ) {
					l_calendarEvent.setReminders( getReminders( l_calendarEvent.getId(), 0 ) );
				}
				if( ( includeParams & INSTANCES ) != 0 ) {
					l_calendarEvent.setInstances( getInstances( l_calendarEvent.getId(), 0 ) );
				}

				// The loop checks moveToNext first, then the limit. With maxEvents 1, the first
				// pass leaves l_cnt at 1, and 1 < 1 fails, so one event is returned.
				Log.d(TAG, "\ngot event: " + l_calendarEvent.getId() + " - " + l_calendarEvent.getTitle() );
			} while( l_managedCursor.moveToNext() && ( maxEvents == 0 || l_cnt < maxEvents ) );
		}
		return l_calendarEvents;
	}

	/**
	 * Returns only the occurrences that fall in a time window around the current moment, not every
	 * occurrence of the event. The window is the /when/begin/end path of the instances URI, and
	 * the event filter is a bound event_id argument.
	 */
	private List<CalendarEventInstance> getInstances( String eventId, int maxInstances )  throws CalendarException {
		Log.d( TAG, "getInstances: " + eventId );

		final String[] l_instanceProjection = new String[]{		// return these fields
				INSTANCE_ID_KEY, 			// 0
				INSTANCE_EVENT_ID_KEY, 		// 1
				INSTANCE_BEGIN_KEY,			// 2
				INSTANCE_END_KEY, 			// 3
				INSTANCE_START_DAY_KEY, 	// 4
				INSTANCE_END_DAY_KEY, 		// 5
				INSTANCE_START_MINUTE_KEY, 	// 6
				INSTANCE_END_MINUTE_KEY };	// 7

		// need to pass id of event to instance table from event table
		final String l_query = INSTANCE_EVENT_ID_KEY + " = ?";


		// append range to select instances over
		final Uri.Builder l_builder = Uri.parse( mCalInstanceUri + "/when" ).buildUpon();

		// The current time, in milliseconds since the epoch, is the centre of the window.
		final long now = new Date().getTime();
		// The two window offsets are inherited from CalendarEventManager and are added to a
		// millisecond timestamp, so they count milliseconds. appendId adds each bound as its own
		// path segment.
		ContentUris.appendId( l_builder, now - mEventQueryWindowStart );
		ContentUris.appendId( l_builder, now + mEventQueryWindowEnd );


		// Instances are sorted latest begin first, matching the ordering used for events.
		final Cursor l_managedCursor = mActivity.managedQuery( l_builder.build(), l_instanceProjection,
				l_query, new String[]{ eventId },
				INSTANCE_BEGIN_KEY + " DESC, " +  INSTANCE_END_KEY + " DESC" );

		final List<CalendarEventInstance> l_eventInstances = new ArrayList<CalendarEventInstance>();

		// Only the id, event id, begin and end columns are read into the model. The day and minute
		// columns are in the projection but are not copied.
		if( l_managedCursor.moveToFirst() ) {
			int l_colId 			= l_managedCursor.getColumnIndex( l_instanceProjection[ 0 ] );
			int l_colEventId 		= l_managedCursor.getColumnIndex( l_instanceProjection[ 1 ] );
			int l_colBegin 			= l_managedCursor.getColumnIndex( l_instanceProjection[ 2 ] );
			int l_colEnd 			= l_managedCursor.getColumnIndex( l_instanceProjection[ 3 ] );
			int l_cnt 				= 0;

			do {
				// get instance data for list from query cursor
				final CalendarEventInstance l_eventInstance = new CalendarEventInstance();
				l_eventInstance.setId( l_managedCursor.getString( l_colId ) );
				l_eventInstance.setEventId( l_managedCursor.getString( l_colEventId ) );
				l_eventInstance.setBegin( l_managedCursor.getLong( l_colBegin ) );
				l_eventInstance.setEnd( l_managedCursor.getLong( l_colEnd ) );
				l_eventInstances.add( l_eventInstance );
				l_cnt++;

				Log.d( TAG, "\tgot instance: " +	DateUtils.formatDateRange( mActivity,
						l_eventInstance.getBegin(), l_eventInstance.getEnd(),
						DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME ) );
			} while( l_managedCursor.moveToNext() && ( maxInstances == 0 || l_cnt < maxInstances ) );
		}
		return l_eventInstances;
	}

	/**
	 * Loads an event's reminders, sorted largest minutes first, with maxReminders 0 meaning no
	 * limit.
	 */
	private List<CalendarEventReminder> getReminders( String eventId, int maxReminders )  throws CalendarException {
		Log.d(TAG, "getReminders: " + eventId);

		final String[] l_reminderProjection = new String[]{		// return these fields
				REMINDER_ID_KEY, 			// 0
				REMINDER_EVENT_ID_KEY, 		// 1
				REMINDER_MINUTES_KEY,		// 2
				REMINDER_METHOD_KEY };		// 3

		// need to pass id of event to reminder table from event table
		final String l_query = REMINDER_EVENT_ID_KEY + " = ?";

		// The event id is bound as a selection argument, so it needs no escaping.
		final Cursor l_managedCursor = mActivity.managedQuery( mCalReminderUri, l_reminderProjection,
				l_query, new String[]{ eventId },
				REMINDER_MINUTES_KEY + " DESC" );

		final List<CalendarEventReminder> l_eventReminders = new ArrayList<CalendarEventReminder>();

		if( l_managedCursor.moveToFirst() ) {
			int l_colId 			= l_managedCursor.getColumnIndex( l_reminderProjection[ 0 ] );
			int l_colEventId 		= l_managedCursor.getColumnIndex( l_reminderProjection[ 1 ] );
			int l_colMinutes 		= l_managedCursor.getColumnIndex( l_reminderProjection[ 2 ] );
			int l_colMethod 		= l_managedCursor.getColumnIndex( l_reminderProjection[ 3 ] );
			int l_cnt 				= 0;

			do {
				// get reminder data for list from query cursor
				final CalendarEventReminder l_eventReminder = new CalendarEventReminder();
				l_eventReminder.setId( l_managedCursor.getString( l_colId ) );
				l_eventReminder.setEventId( l_managedCursor.getString( l_colEventId ) );
				l_eventReminder.setMinutes( l_managedCursor.getInt( l_colMinutes ) );
				// Method code 0 becomes DEFAULT and every other code becomes ALERT, the reverse of
				// the 0/1 encoding in saveReminders.
				l_eventReminder.setMethod( l_managedCursor.getInt( l_colMethod ) == 0 ?
						CalendarEventReminder.Method.DEFAULT : CalendarEventReminder.Method.ALERT );
				l_eventReminders.add( l_eventReminder );
				l_cnt++;

				Log.d(TAG, "\tgot reminder: " + l_eventReminder.getMinutes() );
			} while( l_managedCursor.moveToNext() && ( maxReminders == 0 || l_cnt < maxReminders ) );
		}
		return l_eventReminders;
	}

	/**
	 * Inserts reminders that have no id and updates those that do. Reminders on the event that are
	 * missing from the list are left in place in the provider.
	 */
	private void saveReminders( CalendarEvent calendarEvent ) throws CalendarException {
		// One ContentValues object is reused. Each iteration puts the same three keys, so the
		// previous reminder's values are replaced, not merged.
		ContentValues contentValues = new ContentValues();

		Log.d(TAG, "saveReminders: " + calendarEvent.getId() );

		// add or modify reminders in calendar event
		for( CalendarEventReminder calendarEventReminder : calendarEvent.getReminders() ) {
			// Stamps the reminder with the parent's current id. After a first save, that is the id
			// just taken from the insert URI.
			calendarEventReminder.setEventId( calendarEvent.getId() );
			contentValues.put( REMINDER_EVENT_ID_KEY, calendarEventReminder.getEventId() );
			contentValues.put( REMINDER_MINUTES_KEY, calendarEventReminder.getMinutes() );

			// method: 0 = default, 1 = alert
			contentValues.put( REMINDER_METHOD_KEY, calendarEventReminder.getMethod() == CalendarEventReminder.Method.DEFAULT ?
					0 : 1 );
			// As with events, a null id is the marker for a new row. The insert URI's last segment
			// becomes the reminder's id, so saving it again updates the row instead of inserting a
			// duplicate.
			if( calendarEventReminder.getId() == null ) {
				Log.d(TAG, "\tsaving new reminder: " + calendarEventReminder.getMinutes() + " mins");
				final Uri l_uri = mActivity.getContentResolver().insert( mCalReminderUri, contentValues );
				if( l_uri == null ) {
					throw new CalendarException( "Unable to insert reminder for event " + calendarEvent.getTitle() );
				} else {
					final String l_lastPath = l_uri.getLastPathSegment();
					calendarEventReminder.setId( l_lastPath );
				}
			} else {
				Log.d(TAG, "\tupdating reminder: " + calendarEventReminder.getMinutes() + " mins");
				// The update is matched by the reminder's own _id on the reminders table URI, not
				// by an id appended to the URI.
				final int numUpdated = mActivity.getContentResolver().update( mCalReminderUri, contentValues,
																		REMINDER_ID_KEY + " = ?", new String[]{ calendarEventReminder.getId() } );

				// A failure on one reminder throws at once. Reminders earlier in the list stay
				// written, and later ones are not attempted.
				if( numUpdated != 1 ) {
					throw new CalendarException( "Expected one reminder but updated " + numUpdated + " reminders" );
				}
			}
		}
	}

	// remove all reminders from event
	private void removeReminders( String eventId ) throws CalendarException {
		// Deletes every reminder whose event_id matches, in a single provider call.
		Log.d(TAG, "removeReminders: " + eventId );

		final String whereClause = REMINDER_EVENT_ID_KEY + " = ?";

		// The count is only logged; zero matches is not treated as an error.
		final int numRemoved = mActivity.getContentResolver().delete( mCalReminderUri, whereClause, new String[]{ eventId } );
		Log.d(TAG, "\tremoved " + numRemoved + "reminders" );
	}

	/**
	 * Loads an event's attendees, sorted by name and then by email, both descending. maxAttendees
	 * of 0 means no limit.
	 */
	private List<CalendarEventAttendee> getAttendees( String eventId, int maxAttendees )  throws CalendarException {
		final String[] l_attendeeProjection = new String[]{		// return these fields
				ATTENDEE_ID_KEY, 		// 0
				ATTENDEE_EVENT_ID_KEY, 	// 1
				ATTENDEE_NAME_KEY,		// 2
				ATTENDEE_EMAIL_KEY, 	// 3
				ATTENDEE_STATUS_KEY };	// 4

		Log.d(TAG, "getAttendees: " + eventId);

		// need to pass id of event to attendee table from event table
		final String l_query = ATTENDEE_EVENT_ID_KEY + " = ?";

		// The event id is bound as an argument, as in getReminders.
		final Cursor l_managedCursor = mActivity.managedQuery( mCalAttendeeUri, l_attendeeProjection,
																l_query, new String[]{ eventId },
																ATTENDEE_NAME_KEY + " DESC, " + ATTENDEE_EMAIL_KEY + " DESC" );
		final List<CalendarEventAttendee> l_eventAttendees = new ArrayList<CalendarEventAttendee>();

		if( l_managedCursor.moveToFirst() ) {
			int l_colId 			= l_managedCursor.getColumnIndex( l_attendeeProjection[ 0 ] );
			int l_colEventId 		= l_managedCursor.getColumnIndex( l_attendeeProjection[ 1 ] );
			int l_colName 			= l_managedCursor.getColumnIndex( l_attendeeProjection[ 2 ] );
			int l_colEmail 			= l_managedCursor.getColumnIndex( l_attendeeProjection[ 3 ] );
			int l_colStatus 		= l_managedCursor.getColumnIndex( l_attendeeProjection[ 4 ] );
			int l_status;
			int l_cnt 				= 0;

			do {
				// get attendee data for list from query cursor
				final CalendarEventAttendee l_eventAttendee = new CalendarEventAttendee();
				l_eventAttendee.setId( l_managedCursor.getString( l_colId ) );
				l_eventAttendee.setEventId( l_managedCursor.getString( l_colEventId ) );
				l_eventAttendee.setName( l_managedCursor.getString( l_colName ) );
				l_eventAttendee.setEmail( l_managedCursor.getString( l_colEmail ) );
				// watch for null status - default to awaiting if none
				l_status = l_managedCursor.getInt( l_colStatus );
				// Unknown codes, and the 0 that getInt gives for a null column, both fall back to
				// awaiting.
				switch( l_status ) {
				case 0:
					l_eventAttendee.setStatus( CalendarEvent.Status.awaiting );
					break;
				case 1:
					l_eventAttendee.setStatus( CalendarEvent.Status.confirmed );
					break;
				case 2:
					l_eventAttendee.setStatus( CalendarEvent.Status.canceled );
					break;
				case 4:
					l_eventAttendee.setStatus( CalendarEvent.Status.tentative );
					break;
				default:
					l_eventAttendee.setStatus( CalendarEvent.Status.awaiting );
					break;
				}

				Log.d(TAG, "\tgot attendee: " + l_eventAttendee.getName() );

				l_eventAttendees.add( l_eventAttendee );
				l_cnt++;
			} while( l_managedCursor.moveToNext() && ( maxAttendees == 0 || l_cnt < maxAttendees ) );
		}
		return l_eventAttendees;
	}

	/**
	 * Inserts attendees that have no id and updates those that do, following the same flow as
	 * saveReminders.
	 */
	private void saveAttendees( CalendarEvent calendarEvent ) throws CalendarException {
		ContentValues contentValues = new ContentValues();

		Log.d(TAG, "saveAttendees: " + calendarEvent.getId() );

		// add or modify attendees in calendar event
		for( CalendarEventAttendee calendarEventAttendee : calendarEvent.getAttendees() ) {
			// Links the attendee to the event id before its values are built, so attendees of a
			// newly inserted event point at the new row.
			calendarEventAttendee.setEventId( calendarEvent.getId() );
			contentValues.put( ATTENDEE_EVENT_ID_KEY, calendarEventAttendee.getEventId() );
			contentValues.put( ATTENDEE_NAME_KEY, calendarEventAttendee.getName() );
			contentValues.put( ATTENDEE_EMAIL_KEY, calendarEventAttendee.getEmail() );

			// Encodes the status with the same codes that getAttendees decodes, so a save followed
			// by a read keeps the status.
			switch( calendarEventAttendee.getStatus() ) {
			case awaiting:
				contentValues.put( ATTENDEE_STATUS_KEY, 0 );
				break;
			case confirmed:
				contentValues.put( ATTENDEE_STATUS_KEY, 1 );
				break;
			case canceled:
				contentValues.put( ATTENDEE_STATUS_KEY, 2 );
				break;
			case tentative:
				contentValues.put( ATTENDEE_STATUS_KEY, 4 );
				break;
			default:
				contentValues.put( ATTENDEE_STATUS_KEY, 0 );
				break;
			}
			// On insert, the returned URI's last segment becomes the attendee's id.
			if( calendarEventAttendee.getId() == null ) {
				Log.d(TAG, "\tsaving new attendee: " + calendarEventAttendee.getName() );

				final Uri l_uri = mActivity.getContentResolver().insert( mCalAttendeeUri, contentValues );
				if( l_uri == null ) {
					throw new CalendarException( "Unable to insert attendee for event " + calendarEvent.getTitle() );
				} else {
					final String l_lastPath = l_uri.getLastPathSegment();
					calendarEventAttendee.setId( l_lastPath );
				}
			} else {
				Log.d(TAG, "\tupdating attendee: " + calendarEventAttendee.getName() );
				// Matched by the attendee's _id. Any row count other than one throws, leaving
				// earlier attendees already written.
				final int numUpdated = mActivity.getContentResolver().update( mCalAttendeeUri, contentValues,
																		ATTENDEE_ID_KEY + " = ?", new String[]{ calendarEventAttendee.getId() } );

				if( numUpdated != 1 ) {
					throw new CalendarException( "Expected one attendee but updated " + numUpdated + " attendees" );
				}
			}
		}
	}

	// remove all attendees from event
	private void removeAttendees( String eventId ) throws CalendarException {
		// Deletes every attendee row for the event in a single call; the number removed is not
		// checked.
		Log.d(TAG, "removeAttendees: " + eventId );

		final String whereClause = ATTENDEE_EVENT_ID_KEY + " = ?";

		// The event id is bound as a selection argument.
		mActivity.getContentResolver().delete( mCalAttendeeUri, whereClause, new String[]{ eventId } );
	}

	/**
	 * Writes the event's fields to the debug log, then runs three more provider queries, one each
	 * for attendees, reminders and instances, just to log their counts.
	 */
	@Override
	public void log( CalendarEvent calendarEvent ) {
		// Any exception, from the queries or the date formatting, is caught below. A save that
		// calls this method therefore cannot fail during logging.
		try {
			Log.d(TAG, "Event " + calendarEvent.getId() + ":" );
			Log.d(TAG, "\tCalendar ID: " + calendarEvent.getCalendarId() );
			Log.d(TAG, "\tTitle = " + calendarEvent.getTitle() );
			Log.d(TAG, "\tDescription = " + calendarEvent.getDescription() );
			Log.d(TAG, "\tTime = " +
					DateUtils.formatDateRange( mActivity, calendarEvent.getStart(),
							calendarEvent.getEnd(), DateUtils.FORMAT_SHOW_DATE |
							DateUtils.FORMAT_SHOW_TIME |
							DateUtils.FORMAT_SHOW_YEAR ) );
			Log.d(TAG, "\tLocation = " + calendarEvent.getLocation() );

			// A maximum of 0 lists every attendee. The instance count below covers only the time
			// window used by getInstances.
			final List<CalendarEventAttendee>  l_calendarEventAttendees
				= getAttendees( calendarEvent.getId(), 0 );
			Log.d(TAG, "\tnumber of attendees: " + l_calendarEventAttendees.size() );

			final List<CalendarEventReminder>  calendarEventReminders
				= getReminders( calendarEvent.getId(), 0 );
			Log.d(TAG, "\tnumber of reminders: " + calendarEventReminders.size() );

			final List<CalendarEventInstance> calendarEventInstances
				= getInstances( calendarEvent.getId(), 0 );
			Log.d(TAG, "\tnumber of instances: " + calendarEventInstances.size() );
		} catch( Exception e ) {
			// failures while logging are ignored
		}
	}

	/**
	 * Logs each event in turn. Each call does its own child queries, and each call catches its own
	 * exceptions.
	 */
	@Override
	public void log( List<CalendarEvent> calendarEvents ) {
		for( CalendarEvent l_calendarEvent : calendarEvents ) {
			log( l_calendarEvent );
		}
	}
}
