/*
 * Models one calendar event as a mutable bean holding ids, text fields, all-day and alarm flags,
 * start and end times, a status, an opaque data object, extended properties and lists of
 * attendees, instances and reminders. Each of the three lists starts null. The add helpers create
 * a list or adopt the caller's list on first use, and the remove helpers do nothing while it is
 * null. Reminder changes keep mHasAlarm in step with the reminders list.
 */
package com.renravel.calendar;

import android.content.ContentValues;

import java.util.ArrayList;
import java.util.List;

public class CalendarEvent {
	/**
	 * Invitation state of the event; a new event from the no-arg constructor starts as tentative.
	 */
	public static enum Status {
		/**
		 * Invited
		 */
		awaiting,
		/**
		 * Confirmed/Accepted
		 */
		confirmed,
		/**
		 * Canceled/Cancelled/Declined
		 */
		canceled,
		/**
		 * As entered into calendar with status unknown or not specified
		 */
		tentative
	}

	protected String mId;			// provider accessible event id
	protected String mCalendarId;	// provider accessible calendar id
	protected String mTitle;
	protected String mDescription;
	protected String mLocation;
	protected String mOrganizer;
	protected boolean mAllDay;
	protected boolean mHasAlarm;
	/**
	 * Stored as given; the reminder methods update mHasAlarm but never this value.
	 */
	protected long mAlarm;
	protected String mTimeZone;
	protected long mStart;
	protected long mEnd;
	protected Status mStatus;
	/**
	 * Opaque object carried with the event; this class only stores and returns it.
	 */
	protected Object mData;
	protected ContentValues mExtendedProperties;
	protected List<CalendarEventAttendee> mAttendees;
	protected List<CalendarEventInstance> mInstances;
	protected List<CalendarEventReminder> mReminders;

	/**
	 * Defaults are no ids or text, times and alarm at 0, time zone "EST", status tentative, and
	 * null lists that the add methods create on demand.
	 */
	public CalendarEvent() {
		this.mId = null;
		this.mCalendarId = null;
		this.mTitle = null;
		this.mDescription = null;
		this.mLocation = null;
		this.mAllDay = false;
		this.mHasAlarm = false;
		this.mAlarm = 0L;
		this.mTimeZone = "EST";
		this.mStart = 0L;
		this.mEnd = 0L;
		this.mStatus = Status.tentative;
		this.mData = null;
		this.mExtendedProperties = null;
		this.mAttendees = null;
		this.mInstances = null;
		this.mReminders = null;
	}

	/**
	 * Time zone is not a parameter, so it stays null here rather than "EST". The hasAlarm flag is
	 * stored as passed, not derived from the reminders list.
	 */
	public CalendarEvent(String id,
						 String calId,
						 String title,
						 String description,
						 String loc,
						 boolean allDay,
						 boolean hasAlarm,
						 long alarm,
						 long start,
						 long end,
						 Status status,
						 Object data,
						 List<CalendarEventAttendee> attendees,
						 List<CalendarEventInstance> instances,
						 List<CalendarEventReminder> reminders,
						 ContentValues extendedProperties) {
		this.mId = id;
		this.mCalendarId = calId;
		this.mTitle = title;
		this.mDescription = description;
		this.mLocation = loc;
		this.mAllDay = allDay;
		this.mHasAlarm = hasAlarm;
		this.mAlarm = alarm;
		this.mStart = start;
		this.mEnd = end;
		this.mStatus = status;
		this.mData = data;
		this.mAttendees = attendees;
		this.mInstances = instances;
		this.mReminders = reminders;
		this.mExtendedProperties = extendedProperties;
	}

	public String getId() {
		return mId;
	}

	public void setId(String id) {
		mId = id;
	}

	public String getCalendarId() {
		return mCalendarId;
	}

	public void setCalendarId(String calId) {
		mCalendarId = calId;
	}

	public String getTitle() {
		return mTitle;
	}

	public void setTitle(String title) {
		mTitle = title;
	}

	public String getDescription() {
		return mDescription;
	}

	public void setDescription(String description) {
		mDescription = description;
	}

	public String getLocation() {
		return mLocation;
	}

	public void setLocation(String loc) {
		mLocation = loc;
	}

	public boolean isAllDay() {
		return mAllDay;
	}

	public void setAllDay(boolean allDay) {
		mAllDay = allDay;
	}

	public boolean hasAlarm() {
		return mHasAlarm;
	}

	public void setHasAlarm(boolean hasAlarm) {
		mHasAlarm = hasAlarm;
	}

	public long getAlarm() {
		return mAlarm;
	}

	public void setAlarm(long alarm) {
		mAlarm = alarm;
	}

	public long getStart() {
		return mStart;
	}

	public void setStart(long start) {
		mStart = start;
	}

	public long getEnd() {
		return mEnd;
	}

	public void setEnd(long end) {
		mEnd = end;
	}

	public String getTimeZone() {
		return mTimeZone;
	}

	public void setTimeZone(String timeZone) {
		mTimeZone = timeZone;
	}

	public Status getStatus() {
		return mStatus;
	}

	public void setStatus(Status status) {
		mStatus = status;
	}

	public ContentValues getExtendedProperties() {
		return mExtendedProperties;
	}

	public void setExtendedProperties(ContentValues extendedProperties) {
		this.mExtendedProperties = extendedProperties;
	}

	/**
	 * With no extended properties set, this returns false instead of failing.
	 */
	public boolean hasExtendedProperty(String key) {
		return mExtendedProperties != null && mExtendedProperties.containsKey(key);
	}

	/**
	 * Set data associated with this event.
	 * 
	 * @param data	a data object to associate with this event
	 * 
	 * @see #getData()
	 */
	public void setData(Object data) {
		mData = data;
	}

	/**
	 * Get the {@link #setData(Object) data associated with} this event.
	 * 
	 * @return the data object associated with this event or null
	 */
	public Object getData() {
		return mData;
	}

	public List<CalendarEventAttendee> getAttendees() {
		return mAttendees;
	}

	/**
	 * If no list exists yet, the caller's list is adopted by reference, so later additions also
	 * show up in that list; otherwise its elements are appended.
	 */
	public void addAttendees(List<CalendarEventAttendee> attendees) {
		if (mAttendees == null) {
			mAttendees = attendees;
		}
		else {
			mAttendees.addAll(attendees);
		}
	}

	/**
	 * Creates the backing ArrayList on the first single add, so a fresh event can take attendees
	 * one at a time.
	 */
	public void addAttendee(CalendarEventAttendee attendee) {
		if (mAttendees == null) {
			mAttendees = new ArrayList<CalendarEventAttendee>();
		}
		mAttendees.add(attendee);
	}

	/**
	 * Does nothing when either list is null; removeAll drops every element equal to one in the
	 * argument.
	 */
	public void removeAttendees(List<CalendarEventAttendee> attendees) {
		if (mAttendees != null) {
			if (attendees != null) {
				mAttendees.removeAll(attendees);
			}
		}
	}

	/**
	 * List.remove(Object) drops only the first equal element, so a duplicated attendee keeps its
	 * other copies.
	 */
	public void removeAttendee(CalendarEventAttendee attendee) {
		if (mAttendees != null) {
			mAttendees.remove(attendee);
		}
	}

	public List<CalendarEventInstance> getInstances() {
		return mInstances;
	}

	public void setInstances(List<CalendarEventInstance> instances) {
		mInstances = instances;
	}
	
	/**
	 * Same adopt-or-append rule as addAttendees: the first list given becomes the event's own
	 * list.
	 */
	public void addInstances(List<CalendarEventInstance> instances) {
		if (mInstances == null) {
			mInstances = instances;
		}
		else {
			mInstances.addAll(instances);
		}
	}

	public void addInstance(CalendarEventInstance instance) {
		if (mInstances == null) {
			mInstances = new ArrayList<CalendarEventInstance>();
		}
		mInstances.add(instance);
	}

	public void removeInstances(List<CalendarEventInstance> instances) {
		if (mInstances != null) {
			if (instances != null) {
				mInstances.removeAll(instances);
			}
		}
	}

	public void removeInstance(CalendarEventInstance instance) {
		if (mInstances != null) {
			mInstances.remove(instance);
		}
	}

	public List<CalendarEventReminder> getReminders() {
		return mReminders;
	}
	
	/**
	 * Derives the alarm flag from the list: null or empty gives false, and one or more reminders
	 * gives true.
	 */
	public void setReminders(List<CalendarEventReminder> reminders) {
		mReminders = reminders;
		mHasAlarm = (mReminders != null && mReminders.size() > 0);
	}

	public void addReminders(List<CalendarEventReminder> reminders) {
		if (mReminders == null) {
			mReminders = reminders;
		}
		else {
			mReminders.addAll(reminders);
		}
		// Set true whatever the size of the list passed, including an empty one.
		mHasAlarm = true;
	}

	public void addReminder(CalendarEventReminder reminder) {
		if (mReminders == null) {
			mReminders = new ArrayList<CalendarEventReminder>();
		}
		mReminders.add(reminder);
		mHasAlarm = true;
	}

	public void removeReminders(List<CalendarEventReminder> reminders) {
		if (mReminders != null) {
			if (reminders != null) {
				mReminders.removeAll(reminders);
			}
			// Recomputed after removal, e.g. two reminders with both removed leaves size 0 and the
			// flag false. With no list at all, the flag is left as it was.
			mHasAlarm = (mReminders.size() > 0);
		}
	}

	public void removeReminder(CalendarEventReminder reminder) {
		if (mReminders != null) {
			mReminders.remove(reminder);
			// Same recompute as removeReminders, so removing the last reminder clears the flag.
			mHasAlarm = (mReminders.size() > 0);
		}
	}

	/**
	 * Shows the title, which is null on a default-constructed event until set.
	 */
	@Override
	public String toString() {
		return mTitle;
	}
}
