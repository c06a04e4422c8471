/*
 * Validates URL and calendar-date strings, and pulls one raw query parameter value out of a URI
 * string by plain text search. The date check shares one strict formatter, created lazily and
 * guarded by the class lock, because SimpleDateFormat is not thread-safe.
 */
package com.renravel.zbim.zbicommon.utilities;

import java.net.URI;
import java.net.URISyntaxException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class ParamUtility {

	private static SimpleDateFormat dateFormat =null; 
	
	/**
	 * Check if url parameter has a valid URL.
	 * @param url
	 * @return true/false
	 */
	public static boolean isValidUrl(String url){
		try {  
            new URI(url);  
            return true;  
        } catch (URISyntaxException e) {  
            return false;  
        } 
	}
	
	public static boolean isValidCalendarDate(String calDate){
		synchronized (ParamUtility.class){
		if (dateFormat==null){
			// Accepts values such as "2012-05-01T14:30-0500"; non-lenient parsing rejects
			// out-of-range fields such as month 13.
			dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mmZ",Locale.US);
			dateFormat.setLenient(false);
		}
		}
		try{
			synchronized (ParamUtility.class){
			dateFormat.parse(calDate);
			}
		}
		catch(ParseException e){
			return false;
		}
		return true;	
	}
	
	public static String getQueryParameter(String uri,String paramName){
		String result = null;
		try{
			int queryStart = uri.indexOf('?');
			if (queryStart==-1){
				return result;
			}
			String query = uri.substring(queryStart+1);
			// For example, "a.com?x=1&id=7" with "id" finds a match at index 5 that follows '&',
			// giving "7"; matches inside longer names not preceded by '&' are skipped.
			int paramLoc = query.indexOf(paramName);
			while (paramLoc>0 && query.charAt(paramLoc-1)!='&'){
				paramLoc = query.indexOf(paramName, paramLoc+1);
			}
			if (paramLoc==-1){
				return result;
			}
			query = query.substring(paramLoc+paramName.length()+1);
			int nextParamLoc = query.indexOf('&');
			if (nextParamLoc==-1){
				nextParamLoc=query.length();
			}
			result = query.substring(0, nextParamLoc);
			return result;
			
			
		}
		catch(Exception e){
			return null;
		}
	}
	
}
