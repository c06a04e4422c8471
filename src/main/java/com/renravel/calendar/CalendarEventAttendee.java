package com.renravel.calendar;

/**
 * One attendee of a CalendarEvent. The status uses the event's Status values (awaiting, confirmed,
 * canceled, tentative).
 */
public class CalendarEventAttendee {
	/**
	 * These fields are package-private, so classes in this package can read and write them without
	 * the accessors.
	 */
	String mId;
	String mEventId;
	String mName;
	String mEmail;
	CalendarEvent.Status mStatus;

	/**
	 * Ids, name and email start null. The status starts tentative (unknown or not specified),
	 * like a new CalendarEvent's.
	 */
	public CalendarEventAttendee() {
		super();
		this.mId = null;
		this.mEventId = null;
		this.mName = null;
		this.mEmail = null;
		this.mStatus = CalendarEvent.Status.tentative;
	}

	public CalendarEventAttendee(String id, String eventId, String name, String email, CalendarEvent.Status status) {
		super();
		this.mId = id;
		this.mEventId = eventId;
		this.mName = name;
		this.mEmail = email;
		this.mStatus = status;
	}

	public String getId() {
		return mId;
	}

	public void setId(String id) {
		this.mId = id;
	}

	public String getEventId() {
		return mEventId;
	}

	public void setEventId(String eventId) {
		this.mEventId = eventId;
	}

	public String getName() {
		return mName;
	}

	public void setName(String name) {
		this.mName = name;
	}

	public String getEmail() {
		return mEmail;
	}

	public void setEmail(String email) {
		this.mEmail = email;
	}

	public CalendarEvent.Status getStatus() {
		return mStatus;
	}

	public void setStatus(CalendarEvent.Status status) {
		this.mStatus = status;
	}
}
