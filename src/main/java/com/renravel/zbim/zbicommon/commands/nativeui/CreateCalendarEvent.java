package com.renravel.zbim.zbicommon.commands.nativeui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.renravel.zbim.zbicommon.ZBi;
import com.renravel.zbim.zbicommon.commands.errors.GenericError;
import com.renravel.zbim.zbicommon.utilities.ParamUtility;
import com.renravel.zbim.zbicommon.webplayer.command.MissingArgumentException;
import com.renravel.zbim.zbicommon.webplayer.command.interfaces.Executable;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Triggers the user to add an event to their calendar. Simply allows the user to confirm/accept the event details.
 */
public class CreateCalendarEvent implements Executable {

	private static final Logger logger = LoggerFactory.getLogger(CreateCalendarEvent.class);
	
	private SimpleDateFormat dateFormat = null;

	/**
	 * @param event Details of the event.
	 * <br> - start. Date string for when the event starts. <b>Required</b>
	 * <br> - end. Date string for when the event ends. <b>Required</b>
	 * <br> - summary. Title of the event.
	 * <br> - location. Where the event takes place. Can be null.
	 * <br> - description. A string indicating the notes field of the event.
	 * <br> - recurrence. An object containing a valid recurrence for the event. Can be null.
	 *   <br> - frequency. String indicating frequency of recurrence; "none" means no frequency.
	 *   <br> - interval. At what interval the event occurs; see definition for 'frequency' semantics.
	 *   <br> - expires. Date string indicating when or after what date to stop this recurring event.
	 *   <br> - daysInWeek. Comma delineated list of days in week that the recurring event should occur.
	 *   <br> - daysInMonth. Comma delineated list of integer days in the month to recur on.
	 *   <br> - daysInYear. Comma delineated list of days of a year.
	 * @throws MissingArgumentException 
	 */
	@Override
	@SuppressLint("DefaultLocale")
	
	public void execute(Map<String, Object> params, Context context) throws MissingArgumentException {
		String requestId = (String) params.get("requestId");
		logger.debug("Received callback 'requestId': {}", requestId);
		if (requestId == null) throw new MissingArgumentException("You must specify param: requestId");
		
		@SuppressWarnings("unchecked")
		Map<String, Object> event = (Map<String, Object>) params.get("event");
		if (event == null || !event.containsKey("start") || !event.containsKey("end")) {
			logger.warn("Received param 'event': null");
			ZBi.getInstance().sendClientErrorCallback(requestId, GenericError.IncorrectParams);
		}
		else {
			String start = (String) event.get("start");
			if (start == null || start.length() < 1 || !ParamUtility.isValidCalendarDate(start)) {
				logger.warn("Received param 'start': null");
				ZBi.getInstance().sendClientErrorCallback(requestId, GenericError.IncorrectParams);
			}
			else {
				String end = (String) event.get("end");
				if (end == null || end.length() < 1 || !ParamUtility.isValidCalendarDate(end)) {
					logger.warn("Received param 'end': null");
					ZBi.getInstance().sendClientErrorCallback(requestId, GenericError.IncorrectParams);
				}
				else {
					logger.debug("Proceeding with calendar creation");
					Intent intent = new Intent(Intent.ACTION_EDIT);
					if ( android.os.Build.MANUFACTURER.equals("Amazon") ) {
						intent.setType("vnd.android.cursor.dir/event");
						intent.addCategory(Intent.CATEGORY_DEFAULT);
					} else {
						intent.setType("vnd.android.cursor.item/event");
					}
					
					intent.putExtra("beginTime", parseDateString( start ));
					intent.putExtra("endTime", parseDateString( end ));
					
					String summary = (String) event.get("summary");
					String location = (String) event.get("location");
					String description = (String) event.get("description");
					String rrule = "";
					@SuppressWarnings("unchecked")
					Map<String, Object> recurrence = (Map<String, Object>) event.get("recurrence");
					if ( recurrence != null && recurrence.size() > 0 ) {
						
						for ( Map.Entry<String, Object> set : recurrence.entrySet() ) {
							
							if ( set.getKey().equals("frequency") && set.getValue() != null &&
									!(((String)set.getValue()).equals("none")) )
								rrule = rrule + "FREQ=" + set.getValue().toString().toUpperCase() + ";";
							if ( set.getKey().equals("interval") )
								rrule = rrule + "INTERVAL=" + set.getValue() + ";";
							
							if ( set.getKey().equals("expires") )
								rrule = rrule + "UNTIL=" + set.getValue() + ";";
							
							if ( set.getKey().equals("daysInWeek") )
								rrule = rrule + "BYDAY=" + set.getValue() + ";";
							
							if ( set.getKey().equals("daysInMonth") )
								rrule = rrule + "BYMONTHDAY=" + set.getValue() + ";";
							
							if ( set.getKey().equals("daysInYear") )
								rrule = rrule + "BYYEARDAY=" + set.getValue() + ";";
						}
						if ( rrule.endsWith(";") )
							rrule = rrule.substring(0, rrule.length()-1);
					} else
						rrule = "";
					logger.debug("Final recurrence string: {}", rrule);

					intent.putExtra("title", summary);
					intent.putExtra("eventLocation", location);
					intent.putExtra("description", description);
					intent.putExtra("rrule", rrule);
					intent.putExtra("availability", 0);
					intent.putExtra("accessLevel", 0);
					context.startActivity(intent);
					
					ZBi.getInstance().sendClientCallback(requestId, null, null);
				}
			}
		}
	}
	
	
	// Pass in an iso8601 date like 2013-01-01T00:00-0000;
	// falls back to the current time if it cannot be parsed
	private synchronized Long parseDateString( String iso8601argument ) {
		Long millis = null;
		try {
			if ( dateFormat == null ) {
				dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mmZ", Locale.US);
			}
			Date rval = dateFormat.parse(iso8601argument);
			millis = rval.getTime();
			logger.debug("Returning time: {} or String: {}", millis, iso8601argument);
		} catch ( Exception ex ) {
			logger.error("Exception parsing date. {}", ex);
			millis = System.currentTimeMillis();
			logger.debug("Returning current time!");
		}
		
		return millis;
	}
}
