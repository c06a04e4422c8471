/*
 * Holds the string keys shared by API requests and intent extras, and builds date formatters. The
 * input formatter reads timestamps of the form year-month-day, a literal T, then time and a
 * literal Z, in GMT. The output formatter writes dates in the default time zone with lowercase am
 * and pm markers. An output formatter set through setDateFormatOutput replaces the built-in one
 * until null is set again.
 */
package com.renravel.killerbunny;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

/**
 * Shared API parameter names and date formatters used across the killerbunny implementations.
 *
 */
public final class KillerBunny {
    
    @SuppressWarnings("unused")
    private static final String TAG = "KillerBunny";
    
    public static final String API_PARAM_TAG = "tag";
    public static final String API_PARAM_VERBOSE = "verbose";
    public static final String API_PARAM_LIMIT = "limit";
    public static final String API_PARAM_DATE = "date";
    public static final String API_PARAM_START = "start";
    public static final String API_PARAM_CACHE = "cache";
    public static final String API_PARAM_ARGS = "args";
    public static final String API_PARAM_URL = "url";
    public static final String API_PARAM_DIGEST = "digest";
    public static final String API_PARAM_REQUESTID = "requestId";
    public static final String API_PARAM_DOPOSTVIEW = "doPostView";
    /**
     * An intent extra key rather than an API parameter; when true it makes ViewVideoActivity
     * reopen the web screen with doPostView added on finish.
     */
    public static final String EXTRA_PROCESS_POSTVIEW = "EXTRA_PROCESS_POSTVIEW";
    public static final String API_PARAM_HISTORY = "history";
    public static final String API_PARAM_ID = "id";
    public static final String API_PARAM_KEY = "key";
    /**
     * Holds the same string as API_PARAMS_VALUE, so both names refer to the same "value" key.
     */
    public static final String API_PARAM_VALUE = "value";
    public static final String API_PARAMS_TIME = "time";
    public static final String API_PARAMS_ADAREA = "adArea";
    public static final String API_PARAMS_ADTYPE = "adType";
    public static final String API_PARAM_SAVEDITEM = "saved_item";
    public static final String API_PARAMS_TO = "to";
    public static final String API_PARAMS_BUTTONS = "buttons";
    public static final String API_PARAMS_SUBJECT = "subject";
    public static final String API_PARAMS_BODY = "body";
    public static final String API_PARAMS_SUBMITTED = "submitted";
	public static final String API_PARAM_VIEW = "view";
	public static final String API_PARAM_NATIVEVIEW = "nativeView";
	public static final String API_PARAMS_TITLE = "title";
	public static final String API_PARAMS_VALUE = "value";
    public static final String API_PARAM_SORT_FIELD = "sort_field";
    public static final String API_PARAM_SORT_ORDER = "sort_order";
    public static final String API_PARAM_SEARCH_TERMS = "search_terms";
    public static final String API_PARAM_PARAMS = "params";
    public static final String API_PARAM_METRIC = "metric";
    public static final String API_PARAM_INTERRUPT = "interrupt";

	/**
	 * Null until setDateFormatOutput is called; getDateFormatOutput falls back to a new generic
	 * formatter while it stays null.
	 */
	private static SimpleDateFormat dateFormatOutput;
    
    /**
     * Fetches an ISO-8601 style date formatter; timezone is set to GMT.
     * 
     * @return reference to the formatter
     */
    public static SimpleDateFormat getGenericDateFormatInput() {
        // A new instance is made on each call, so no caller shares this formatter with another.
        SimpleDateFormat s = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        // The Z in the pattern is quoted literal text, not an offset, so the GMT zone is what
        // makes parsed times UTC.
        s.setTimeZone(TimeZone.getTimeZone("GMT"));
        return s;
    }
    
    /**
     * Fetches a generic date formatter; timezone is set to default.
     * 
     * @return reference to the formatter
     */
    public static SimpleDateFormat getGenericDateFormatOutput() {
        // Gives the full weekday name, short month name, unpadded day, year, then a 12-hour clock
        // with the am/pm marker directly after the minutes.
        SimpleDateFormat s = new SimpleDateFormat("EEEE, MMM d, yyyy - h:mma");
        s.setTimeZone(TimeZone.getDefault());
        DateFormatSymbols dfs = s.getDateFormatSymbols();
        // Replaces the locale's own am/pm markers with lowercase "am" and "pm".
        dfs.setAmPmStrings(new String[]{"am","pm"});	
        s.setDateFormatSymbols(dfs);
        return s;
    }

	/**
	 * Passing null restores the built-in output format.
	 */
	public static void setDateFormatOutput(SimpleDateFormat dateFormatOutput) {
		KillerBunny.dateFormatOutput = dateFormatOutput;
	}

	public static SimpleDateFormat getDateFormatOutput() {
		// When no formatter has been set, a new one is built on each call and not kept.
		if(KillerBunny.dateFormatOutput == null) {
			return KillerBunny.getGenericDateFormatOutput(); 
		} else {
			return dateFormatOutput;
		}
	}
}
