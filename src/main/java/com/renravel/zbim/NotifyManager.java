/*
 * Schedules user notifications stored in the notifications table as AlarmManager alarms, and
 * tracks one repeating alarm whose next fire time is kept in shared preferences. setAlarms loads
 * rows through getAlarmsFromDB and cancels the notification alarms set earlier. It then drops rows
 * whose UUID is listed in the notifications_shown file or whose time has passed, and hands the
 * rest to the private setAlarm. Notification alarms get consecutive request codes from a fixed
 * base, and cancelAlarms relies on that to find them. Repeating alarms store their next trigger
 * time under one preference key, which getNextScheduledDownloadAlarm, isScheduledDownloadAlarmSet
 * and cancelScheduledDownloadAlarm read or reset.
 */
package com.renravel.zbim;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NotifyManager {
	private static final Logger logger = LoggerFactory.getLogger(NotifyManager.class);

    private static final String SCHEDULED_ALARM_FILENAME = "alarm_scheduled_file";
    /**
     * Preference key holding the epoch-millisecond time of the next repeating alarm; 0 means none
     * is recorded.
     */
    private static final String SCHEDULED_ALARM_NEXT = "triggerMillies";
    
    // extras that are set in the Intent
    public static final String EXTRA_DATA_TITLE = "extra_title";
    public static final String EXTRA_DATA_BODY = "extra_body";
    public static final String EXTRA_DATA_URI = "extra_uri";
    public static final String EXTRA_DATA_UUID = "extra_uuid";
    /**
     * Carries the row ID as an int, while the other extras are strings.
     */
    public static final String EXTRA_DATA_ID = "extra_id";
    
    /**
     * Column names of the notifications table read by getAlarmsFromDB; if a column is absent,
     * getColumnIndexOrThrow throws and that row is skipped.
     */
    private static final String COLUMN_ROW_ID = "id";
    private static final String COLUMN_URI = "uri";
    private static final String COLUMN_UUID = "uuid";
    private static final String COLUMN_YEAR = "year";
    private static final String COLUMN_MONTH = "month";
    private static final String COLUMN_DAY = "day";
    private static final String COLUMN_HOUR = "hour";
    private static final String COLUMN_MINUTE = "minute";
    private static final String COLUMN_TITLE = "title";
    private static final String COLUMN_BODY = "body";
    private static final String COLUMN_IS_UTC = "is_utc";
    private static final String TABLE_NAME = "notifications";
    
    // base request code for the pending intents of notification alarms
    private static final int ALARM_STARTING_SEQUENCE_NUMBER = 912559;
    
    /**
     * Substituted by getAlarmsFromDB when a row's title or body is null or empty.
     */
    private static final String NOTIF_TITLE_PLACEHOLDER = "New Content Available";
    private static final String NOTIF_BODY_PLACEHOLDER = "Tap to explore";

    private Context mContext;
    
    public NotifyManager(Context context) {
        mContext = context;
    }
        
    /**
     * Calling this again after the table changes replaces the earlier notification alarms rather
     * than adding to them, because cancelAlarms runs before any new alarm is set.
     */
    public void setAlarms() {
    	AlarmManager alarmMgr = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
    	
    	//read in the alarms
    	ArrayList<AlarmItem> listAlarms = getAlarmsFromDB();
    	
    	//TODO: this exists so that we don't double fire alarms upon db updating
    	cancelAlarms();
    	
    	// UUIDs of notifications that were already shown
        HashSet<String> uuidSet = new HashSet<String>();
        try{
        	// The file holds one UUID per line; if it cannot be opened or read, the IOException
        	// leaves the set with whatever was read, empty when the file does not exist, so no row
        	// is skipped as already shown.
        	FileInputStream fIn = mContext.openFileInput("notifications_shown");
        	InputStreamReader isr = new InputStreamReader(fIn);
        	BufferedReader buffreader=new BufferedReader(isr);
        	String readString = buffreader.readLine();
        	while(readString!=null){
        	     uuidSet.add(readString);
        	     readString = buffreader.readLine();
        	}       
        	isr.close();
        }catch(IOException e){
        	logger.debug("no previous Notifications were shown - a list of UUID's doesn't exist");
        }
        // One timestamp is taken for the whole loop, so every row is compared against the same
        // instant.
        long timenow = System.currentTimeMillis();
        logger.debug("timestamp now: "+new Long(timenow));
        
        // Incremented only for rows that are actually scheduled, so request codes stay contiguous
        // from the base. With three rows where the second is already shown, the first gets 912559
        // and the third 912560; cancelAlarms stops at the first unused code.
        int alarmSequenceNumber = 0;        
        for (AlarmItem alarmItem : listAlarms) {
        	logger.debug(alarmItem.toString());
        	
        	//filter out existing stuff
        	if (uuidSet.contains(alarmItem.getUUID())){
        		logger.warn("skipped alarm because it's already been triggered: "+alarmItem.toString());
        		continue;
        	}
            //filter out old stuff
        	if (alarmItem.isAlarmInThePast(timenow)){
        		logger.warn("skipped alarm because it's old: "+alarmItem.toString());
        		continue;
        	}
            setAlarm(alarmItem, alarmMgr, AlarmReceiver.class, false, alarmSequenceNumber++);
        }
        
    }
    
    /**
     * Probes request codes base, base+1 and so on with FLAG_NO_CREATE, which returns null instead
     * of creating a PendingIntent when none matches, and cancels each one found; the loop ends at
     * the first code with no PendingIntent. The probe Intent has no extras, which PendingIntent
     * matching ignores.
     */
    protected void cancelAlarms() {
    	AlarmManager alarmMgr = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
    	int alarmSequenceNumber = 0;
    	PendingIntent pendingAlarm;
    	Intent intentToCancel = new Intent(mContext, AlarmReceiver.class);
    	do{
    		pendingAlarm = PendingIntent.getBroadcast(mContext, ALARM_STARTING_SEQUENCE_NUMBER+alarmSequenceNumber++, intentToCancel, PendingIntent.FLAG_NO_CREATE);
	    	if(pendingAlarm != null) {
	    		alarmMgr.cancel(pendingAlarm);
	    	}
    	} while (pendingAlarm != null);
    }

    /**
     * The public overloads use sequence number 0, so for AlarmReceiver they get request code
     * 912559, the same code setAlarms gives its first alarm; scheduling one then replaces the
     * other.
     */
    public void setAlarm(AlarmItem alarmItem, AlarmManager alarmMgr, Class receiverclass) {
        setAlarm(alarmItem, alarmMgr, receiverclass, false, 0);
    }

    public void setAlarm(AlarmItem alarmItem, AlarmManager alarmMgr, Class receiverclass, Boolean triggerimmediate) {
        setAlarm(alarmItem, alarmMgr, receiverclass, triggerimmediate, 0);
    }

    /**
     * Packs the item's fields into extras, picks a request code and sets one RTC_WAKEUP alarm;
     * triggerimmediate is read only for repeating items.
     */
    private void setAlarm(AlarmItem alarmItem, AlarmManager alarmMgr, Class receiverclass, Boolean triggerimmediate, int sequenceNumber) {
    	Intent intent = new Intent(mContext, receiverclass);
		Bundle bundle = new Bundle();         
        bundle.putString(EXTRA_DATA_TITLE, alarmItem.getTitle());
        bundle.putString(EXTRA_DATA_BODY, alarmItem.getBody());
        bundle.putString(EXTRA_DATA_URI, alarmItem.getURI());
        bundle.putString(EXTRA_DATA_UUID, alarmItem.getUUID());
        bundle.putInt(EXTRA_DATA_ID, alarmItem.getID());

        // Only repeating items carry their interval in the extras.
        if (alarmItem.getRepeating()) {
			bundle.putLong("db_refresh_time_interval", alarmItem.getRepeatingIntervalMillis());
        }

		intent.putExtras(bundle);
    	
    	//build the receiver to run on fire
        int alarmId = alarmItem.getID();
        // Other receiver classes use the item's own ID as the request code.
        if (receiverclass.equals(AlarmReceiver.class)) {
            // each notification alarm gets its own request code
            alarmId = ALARM_STARTING_SEQUENCE_NUMBER + sequenceNumber;
        }
    	// FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent with the same
    	// request code and Intent, so rescheduling a code delivers the newest data.
    	PendingIntent pendIntent = PendingIntent.getBroadcast(mContext, alarmId, intent, android.app.PendingIntent.FLAG_UPDATE_CURRENT);
    	
        // Example: with an interval of 3600000 ms and now at 1000000, nextAlarm is 4600000, or
        // 1001000 when triggerimmediate is true.
        if (alarmItem.getRepeating()) {
            Long nextAlarm;
            if (triggerimmediate) {
                //set it from 1 sec from right now
                nextAlarm = System.currentTimeMillis() + 1000;
            } else {
                //set it one interval from now
                nextAlarm = System.currentTimeMillis() + alarmItem.getRepeatingIntervalMillis();
            }
            // From API 19 set() may deliver late so that alarms can be batched, so setExact is
            // used to keep the requested time.
            if (Build.VERSION.SDK_INT >= 19) {
                alarmMgr.setExact(AlarmManager.RTC_WAKEUP, nextAlarm, pendIntent);
            } else {
                alarmMgr.set(AlarmManager.RTC_WAKEUP, nextAlarm, pendIntent);
            }
            // Recording the time lets isScheduledDownloadAlarmSet answer without querying
            // AlarmManager; commit writes synchronously before returning.
            SharedPreferences prefs = mContext.getSharedPreferences(SCHEDULED_ALARM_FILENAME, Context.MODE_PRIVATE);        
            SharedPreferences.Editor editor = prefs.edit();
            editor.putLong(SCHEDULED_ALARM_NEXT, nextAlarm);
            //write the file
            editor.commit();
        } else {
            //set it from the scheduled time
            if (Build.VERSION.SDK_INT >= 19) {
                // Non-repeating items fire at the timestamp that getAlarmsFromDB computed with
                // calculateScheduledTimestampFromMDY.
                alarmMgr.setExact(AlarmManager.RTC_WAKEUP, alarmItem.getScheduledTimestamp(), pendIntent);
            } else {
                alarmMgr.set(AlarmManager.RTC_WAKEUP, alarmItem.getScheduledTimestamp(), pendIntent);
            }
        }
        logger.debug("set alarm: "+alarmItem.toString());
    }
    
    public Long getNextScheduledDownloadAlarm() {
        Long returnValue;
        // lookup the set disk request timer, so we can see if we need to set it
        SharedPreferences prefs = mContext.getSharedPreferences(SCHEDULED_ALARM_FILENAME, Context.MODE_PRIVATE);
        // Returns 0 when nothing was stored, or after cancelScheduledDownloadAlarm.
        returnValue = prefs.getLong(SCHEDULED_ALARM_NEXT, 0);
        return returnValue;
    }

    public Boolean isScheduledDownloadAlarmSet() {
        // check to see if the alarm's time is in the future
        boolean bValueToReturn = false;

        Long lNextAlarm = getNextScheduledDownloadAlarm();

        // True only for a recorded time still ahead of now: a stored 5000 with now at 4000 gives
        // true, with now at 6000 gives false, and 0 always gives false.
        if (lNextAlarm != 0) {
            if (System.currentTimeMillis() < lNextAlarm) {
                bValueToReturn = true;
            }
        }

        return bValueToReturn;
    }

    public void cancelScheduledDownloadAlarm() {
        SharedPreferences prefs = mContext.getSharedPreferences(SCHEDULED_ALARM_FILENAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // Zeroing the key first makes isScheduledDownloadAlarmSet report false from here on.
        editor.putLong(SCHEDULED_ALARM_NEXT, 0L);
        //write the file
        editor.commit();

        AlarmManager alarmMgr = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        Intent intentToCancel = new Intent(mContext, DatabaseDownloadReceiver.class);
        // AlarmManager.cancel removes only alarms whose PendingIntent matches this one, meaning
        // the DatabaseDownloadReceiver component with request code 0; an alarm set with another
        // request code is not matched.
        PendingIntent pendingAlarms = PendingIntent.getBroadcast(mContext, 0, intentToCancel, 0);
        alarmMgr.cancel(pendingAlarms);
        
        //TODO: alarmMgr.cancelAll()? just in case we ever create another?
    }

    private ArrayList<AlarmItem> getAlarmsFromDB() {
    	ArrayList<AlarmItem> listAlarms = new ArrayList<AlarmItem>();
    	// Query all stored notifications.
        SQLiteDatabase database = ZBiMInternal.getInstance(mContext).getContentManager().getDatabase();
        // Every row is loaded; setAlarms does the filtering by shown UUID and by time.
        String sqlQuery = "SELECT * from " + NotifyManager.TABLE_NAME;
        Cursor cursor = database.rawQuery(sqlQuery, null);
        while (cursor.moveToNext()) {
        	AlarmItem alarmItem = new AlarmItem();
        	try {
				String uri = cursor.getString(cursor.getColumnIndexOrThrow(NotifyManager.COLUMN_URI));
				// A row without a URI is dropped before the other columns are read; continue skips
				// the add at the end of the loop.
				if (null == uri || uri.isEmpty()) {
					logger.warn("Undefined URI for user notification. Skipping malformed notification.");
					continue;
				}
				alarmItem.setURI(uri);
				
				String uuid = cursor.getString(cursor.getColumnIndexOrThrow(NotifyManager.COLUMN_UUID));
				alarmItem.setUUID(uuid);
				// The ID column is read as text and passed to setID, while setAlarm reads it back
				// through getID as an int.
				String id = cursor.getString(cursor.getColumnIndexOrThrow(NotifyManager.COLUMN_ROW_ID));
				alarmItem.setID(id);
				//TODO: more powerful alarms with non number values, like "next saturday midnight" aka "weekly"
				String year = cursor.getString(cursor.getColumnIndexOrThrow(NotifyManager.COLUMN_YEAR));
				String month = cursor.getString(cursor.getColumnIndexOrThrow(NotifyManager.COLUMN_MONTH));
				String day = cursor.getString(cursor.getColumnIndexOrThrow(NotifyManager.COLUMN_DAY));
				String hour = cursor.getString(cursor.getColumnIndexOrThrow(NotifyManager.COLUMN_HOUR));
				String minute = cursor.getString(cursor.getColumnIndexOrThrow(NotifyManager.COLUMN_MINUTE));
				alarmItem.setAlarmYear(year);
				alarmItem.setAlarmMonth(month);
				alarmItem.setAlarmDay(day);
				alarmItem.setAlarmHour(hour);
				alarmItem.setAlarmMinute(minute);
				alarmItem.setIsUTC(cursor.getInt(cursor.getColumnIndexOrThrow(NotifyManager.COLUMN_IS_UTC)));
				// Must follow all the date, time and is_utc setters, because the scheduled
				// timestamp is derived from them.
				alarmItem.calculateScheduledTimestampFromMDY();
				
				// Check for null because we don't want the user to see "null"
				String title = cursor.getString(cursor.getColumnIndexOrThrow(NotifyManager.COLUMN_TITLE));
				if (null == title || title.isEmpty()) {
					title = NotifyManager.NOTIF_TITLE_PLACEHOLDER;
				}
				alarmItem.setTitle(title);
				
				String body = cursor.getString(cursor.getColumnIndexOrThrow(NotifyManager.COLUMN_BODY));
				if (null == body || body.isEmpty()) {
					body = NotifyManager.NOTIF_BODY_PLACEHOLDER;
				}
				alarmItem.setBody(body);
			} catch (IllegalArgumentException e) {
				// Thrown by getColumnIndexOrThrow for an absent column or by any call above; only
				// this row is lost and reading continues with the next.
				logger.warn("Illegal argument encountered while processing user notifications. Skipping malformed notification.");
				continue;
			}
        	
        	listAlarms.add(alarmItem);
        }
        // The returned list holds only rows that passed every check above.
        cursor.close();

        return listAlarms;
    }
}
