/*
 * Static checks and lookups on parameter strings: URI syntax, a strict date format and raw
 * query-string values.
 */
package com.renravel.zbi.utilities;

import java.net.URI;
import java.net.URISyntaxException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Static helpers for validating and parsing parameter values.
 */
public class ParamUtility {
	/**
	 * Created lazily on first use and then shared; isValidCalendarDate is synchronized because
	 * SimpleDateFormat is not thread-safe.
	 */
	private static SimpleDateFormat dateFormat = null;
	/**
	 * Checks if a string references a legal url
	 * 
	 */
	public static boolean isValidUrl(String url) {
		boolean isValidUrl = false;
		try {
			new URI(url);
			isValidUrl = true;
		} catch (URISyntaxException e) {
		}
		return isValidUrl;
	}

	/**
	 * Checks if a string contains a valid date
	 * 
	 */
	public static synchronized boolean isValidCalendarDate(String date) {
		if (dateFormat == null) {
			dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mmZ",
					Locale.US);
			dateFormat.setLenient(false);
		}
		boolean isValidCalendarDate = false;
		try {
			dateFormat.parse(date);
			isValidCalendarDate = true;
		} catch (ParseException e) {
		}
		return isValidCalendarDate;
	}

	public static String getQueryParameter(String url, String param) {
		String value = null;
		try {
			int queryLoc = url.indexOf('?');
			if (queryLoc == -1) {
				value = null;
			} else {

				String queryString = url.substring(queryLoc + 1);

				// The "&" prefix lets the first parameter match and keeps "xp=" from matching
				// "p="; skipping param.length()+1 lands after "=". Example: "a?x=1&p=2" with p
				// finds "&p=" at 4, substring(6) is "2".
				int paramLoc = ("&" + queryString).indexOf("&" + param + "=");

				if (paramLoc == -1) {
					value = null;
				} else {
					queryString = queryString
							.substring(paramLoc + param.length() + 1);

					int ampLoc = queryString.indexOf('&');

					if (ampLoc == -1) {
						ampLoc = queryString.length();
					}

					value = queryString.substring(0, ampLoc);
				}
			}
		} catch (Exception e) {
		}
		return value;
	}
}
