/*
 * Holds one event reminder with its own id, the owning event's id, a count of minutes and a
 * delivery method, each with a plain getter and setter.
 */
package com.renravel.calendar;

public class CalendarEventReminder {
	public static enum Method {
		DEFAULT,
		ALERT
	}

	String mId;
	String mEventId;
	int mMinutes;
	Method mMethod;

	public CalendarEventReminder() {
		super();
		this.mId = null;
		this.mEventId = null;
		// Minutes start at -1 and the method at null until a setter or the full constructor
		// supplies them.
		this.mMinutes = -1;
		this.mMethod = null;
	}

	public CalendarEventReminder(String id, String eventId, int minutes, Method method) {
		super();
		this.mId = id;
		this.mEventId = eventId;
		this.mMinutes = minutes;
		this.mMethod = method;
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

	public int getMinutes() {
		return mMinutes;
	}

	public void setMinutes(int minutes) {
		this.mMinutes = minutes;
	}

	public Method getMethod() {
		return mMethod;
	}

	public void setMethod(Method method) {
		this.mMethod = method;
	}
}
