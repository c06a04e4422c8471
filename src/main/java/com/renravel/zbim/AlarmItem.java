/*
 * Holds one scheduled notification alarm: the target URI, the title and body shown when it fires,
 * an ID, an optional repeat interval, and either an epoch timestamp or calendar fields from which
 * one is computed. Callers fill the date fields and UTC flag, then call
 * calculateScheduledTimestampFromMDY before isAlarmInThePast, because the latter reads the
 * timestamp. toString and fromString round-trip the alarm through a pipe-delimited string of
 * fourteen fields, so it can be stored as text and rebuilt.
 */
package com.renravel.zbim;

import java.util.GregorianCalendar;
import java.util.TimeZone;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * AlarmItem is the object handled in the list which will be rendered to the user
 * This item will have properties which expose the alarm item to the database
 *
 */
class AlarmItem {
    private final static Logger logger = LoggerFactory.getLogger(AlarmItem.class);

    //the URI
	private String mURI;

	//the scheduled timestamp in milliseconds
    private Long mScheduledTimestamp;

	//the String ONLY useful for persistent identifier of uri+namespace+parameters
	private String mUUID;

	// AlarmItem's date
	private Integer mAlarmHour;
	private Integer mAlarmMinute;
	private Integer mAlarmDay;
	private Integer mAlarmMonth;
	private Integer mAlarmYear;
	private Boolean mIsUTC;

	// alotted space in the alarm to be handled by the notification
	private String mTitle;
	private String mBody;

	//an ID used to keep track of objects
	private Integer mId;

	// repeating functionality
	private Boolean mRepeating;
    private Long mRepeatingIntervalMillis;


    /**
     * Defaults cover the date fields, UTC flag, repeat flag and ID, while URI, UUID, title, body,
     * timestamp and repeat interval stay null until set.
     */
    public AlarmItem() {
        mIsUTC = false;

        mAlarmHour = 0;
        mAlarmMinute = 0;
        mAlarmDay = 0;
        mAlarmMonth = 0;
        mAlarmYear = 0;

        mRepeating = false;
        mId = 0;
    }


	/**
	 * Skips the defaults of the no-argument constructor, so if fromString rejects the input every
	 * field stays null and the int getters throw NullPointerException on unboxing.
	 */
	public AlarmItem(String string) {
		this.fromString(string);
	}


	protected int getAlarmHour() {
		return this.mAlarmHour;
	}

	protected void setAlarmHour(String hour) {
		this.mAlarmHour = Integer.valueOf(hour);
	}

	protected int getAlarmMinute() {
		return this.mAlarmMinute;
	}

	protected void setAlarmMinute(int minute) {
		this.mAlarmMinute = minute;
	}

	protected void setAlarmMinute(String minute) {
		this.mAlarmMinute = Integer.valueOf(minute);
	}

	protected int getAlarmDay() {
		return this.mAlarmDay;
	}

	protected void setAlarmDay(int day) {
		this.mAlarmDay = day;
	}

	protected void setAlarmDay(String day) {
		this.mAlarmDay = Integer.valueOf(day);
	}

	protected int getAlarmMonth() {
		return this.mAlarmMonth;
	}

	protected void setAlarmMonth(int month) {
		this.mAlarmMonth = month;
	}

	protected void setAlarmMonth(String month) {
		this.mAlarmMonth = Integer.valueOf(month);
	}

	protected int getAlarmYear() {
		return this.mAlarmYear;
	}

	protected void setAlarmYear(int year) {
		this.mAlarmYear = year;
	}

	protected void setAlarmYear(String year) {
		this.mAlarmYear = Integer.valueOf(year);
	}

	protected String getURI() {
		return this.mURI;
	}

	protected void setURI(String uri) {
		this.mURI = uri;
	}

	protected String getUUID() {
		return this.mUUID;
	}

	protected void setUUID(String uuid) {
		this.mUUID = uuid;
	}

	protected Long getScheduledTimestamp() {
		return this.mScheduledTimestamp;
	}

	protected void setScheduledTimestamp(Long timestampMillis) {
		this.mScheduledTimestamp =  timestampMillis;
	}

	protected void setScheduledTimestamp(String timestampMillis) {
		this.mScheduledTimestamp = Long.valueOf(timestampMillis);
	}

    /**
     * Converts the stored year, month, day, hour and minute into epoch milliseconds, reading them
     * in UTC when mIsUTC is true and in the device's default time zone otherwise.
     */
    protected void calculateScheduledTimestampFromMDY() {
        GregorianCalendar greg;
        if(this.mIsUTC) {
            greg = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
            greg.clear(); //Reset date/time to epoch time.
            // Calendar months are zero-based, so a stored month of 3 is passed as index 2; seconds
            // and milliseconds stay zero because clear() ran first.
            greg.set(this.mAlarmYear, this.mAlarmMonth - 1, this.mAlarmDay, this.mAlarmHour, this.mAlarmMinute);
            this.setScheduledTimestamp(greg.getTimeInMillis());
        }
        else {
            // Uses the device's local time zone.
            greg = new GregorianCalendar(mAlarmYear, mAlarmMonth - 1, mAlarmDay, mAlarmHour, mAlarmMinute);
            this.setScheduledTimestamp(greg.getTimeInMillis());
        }
        logger.debug("Calculated timestamp: " + this.mScheduledTimestamp);
    }


	/**
	 * Strictly greater, so with a timestamp of 1000 a nowMillis of 1000 gives false and 1001 gives
	 * true; the timestamp must be set or unboxing throws NullPointerException.
	 */
	protected boolean isAlarmInThePast(long nowMillis) {
		return nowMillis > mScheduledTimestamp;
	}


	/**
	 * A null ID falls back to 0 with a warning, while non-numeric text throws
	 * NumberFormatException.
	 */
	protected void setID(String strid)
	{
        if(strid == null) {
            this.mId = 0;
            logger.warn("setID(null) was passed in, is this desired ?");
        }
        else {
		    this.mId = Integer.valueOf(strid);
        }
	}

	protected void setID(Integer id)
	{
		this.mId = id;
	}

	protected Integer getID()
	{
		return this.mId;
	}

    protected void setIsUTC(Boolean value) {
        this.mIsUTC = value;
    }

    /**
     * Any positive value means UTC: 1 gives true, 0 or -1 gives false, and a null Integer throws
     * on unboxing.
     */
    protected void setIsUTC(Integer value) {
        this.mIsUTC = value > 0;
    }

    /**
     * Boolean.valueOf yields true only for "true" in any letter case; every other string,
     * including null, yields false.
     */
    protected void setIsUTC(String value) {
        this.mIsUTC = Boolean.valueOf(value);
    }

    protected Boolean getIsUTC() {
        return this.mIsUTC;
    }

	protected String getTitle()
	{
		return this.mTitle;
	}

	protected void setTitle(String title)
	{
		this.mTitle = title;
	}

	protected String getBody()
	{
		return this.mBody;
	}

	protected void setBody(String body)
	{
		this.mBody = body;
	}

	protected void setRepeating(Boolean repeating) {
        this.mRepeating = repeating;
    }

    protected Boolean getRepeating() {
        return this.mRepeating;
    }

    protected void setRepeatingMillis(Long interval) {
        this.mRepeatingIntervalMillis = interval;
    }

    protected Long getRepeatingIntervalMillis() {
        return this.mRepeatingIntervalMillis;
    }

    /**
     * used for storing past notification data
     * @return the pipe-delimited representation of this alarm
     */
    @Override
    public String toString() {
        //construct the string that will need to be written to or read from
        String writeout = "";
        // Fields are written in a fixed order that fromString reads back by index, and a null
        // field is written as the text null.
        String delim = "|";

        writeout += (mURI + delim);
        writeout += (mUUID + delim);
        writeout += (mScheduledTimestamp + delim);
        writeout += (mAlarmYear + delim);
        writeout += (mAlarmMonth + delim);
        writeout += (mAlarmDay + delim);
        writeout += (mAlarmHour + delim);
        writeout += (mAlarmMinute + delim);
        writeout += (mIsUTC + delim);
        writeout += (mTitle + delim);
        writeout += (mBody + delim);
        writeout += (mRepeating + delim);
        writeout += (mRepeatingIntervalMillis + delim);
        writeout += (mId);

        return writeout;
    }


    /**
     * Is used to recreate this object from its string form
     * @param string pipe-delimited fields in the order written by toString()
     */
    private void fromString(String string) {
        if (string == null) {
            logger.warn("AlarmItem could not be converted to object because source 'string' is null");
        } else {
            // The pipe is escaped because split takes a regular expression, in which a bare pipe
            // matches the empty string.
            String array[] = string.split("\\|");
            // Exactly fourteen fields are required; a title or body containing a pipe changes the
            // count, and the input is then ignored with a warning.
            if (array.length == 14) {
                // URI, UUID, title and body keep the literal text null if they were null when
                // written.
                this.setURI(array[0]);
                this.setUUID(array[1]);
                // Timestamp, date parts and ID go through valueOf, so any of them written as null
                // makes fromString throw NumberFormatException.
                this.setScheduledTimestamp(array[2]);
                this.setAlarmYear(array[3]);
                this.setAlarmMonth(array[4]);
                this.setAlarmDay(array[5]);
                this.setAlarmHour(array[6]);
                this.setAlarmMinute(array[7]);
                this.setIsUTC(array[8]);
                this.setTitle(array[9]);
                this.setBody(array[10]);
                this.setRepeating(Boolean.valueOf(array[11]));
                // A stored null interval comes back as null instead of failing in Long.valueOf.
                this.setRepeatingMillis("null".equals(array[12]) ? null : Long.valueOf(array[12]));
                this.setID(Integer.valueOf(array[13]));
            } else {
                logger.warn("AlarmItem could not be converted to object because source 'string' fields don't match");
            }
        }
    }
}
