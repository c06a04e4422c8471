package com.renravel.calendar;

/**
 * One occurrence of a CalendarEvent, from begin to end in milliseconds since the epoch (UTC).
 */
public class CalendarEventInstance {
	/**
	 * These fields are package-private, so classes in this package can read and write them without
	 * the accessors.
	 */
	String mId;
	String mEventId;
	long mBegin;
	long mEnd;

	/**
	 * Ids start null, and begin and end start at -1 until they are set.
	 */
	public CalendarEventInstance() {
		super();
		this.mId = null;
		this.mEventId = null;
		this.mBegin = -1;
		this.mEnd = -1;
	}

	public CalendarEventInstance(String id, String eventId, long begin, long end) {
		super();
		this.mId = id;
		this.mEventId = eventId;
		this.mBegin = begin;
		this.mEnd = end;
	}

	public void setId(String id) {
		this.mId = id;
	}

	public void setEventId(String eventId) {
		this.mEventId = eventId;
	}

	public long getBegin() {
		return mBegin;
	}

	public void setBegin(long begin) {
		this.mBegin = begin;
	}

	public long getEnd() {
		return mEnd;
	}

	public void setEnd(long end) {
		this.mEnd = end;
	}
}
