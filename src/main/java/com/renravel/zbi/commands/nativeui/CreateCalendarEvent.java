/*
 * Opens the device's calendar editor prefilled from the client's event map. execute validates
 * requestId and then the event's start and end strings. It builds an ACTION_EDIT intent with
 * parsed begin and end times, the optional title, location and description, and a recurrence rule
 * assembled from the recurrence map, then starts it and reports success. parseDateString turns
 * date strings into epoch milliseconds using one lazily created formatter shared by calls on the
 * same instance.
 */
package com.renravel.zbi.commands.nativeui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.provider.CalendarContract;
import android.util.Log;

import com.renravel.zbi.ZBi;
import com.renravel.zbi.commands.Param;
import com.renravel.zbi.commands.errors.GenericError;
import com.renravel.zbi.utilities.ParamUtility;
import com.renravel.zbi.webplayer.command.MissingArgumentException;
import com.renravel.zbi.webplayer.command.interfaces.Executable;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

/**
 * The calendar interface used for creating calendar events on the device
 */
public class CreateCalendarEvent implements Executable {

    private final static String TAG = CreateCalendarEvent.class.getSimpleName();

    /**
     * Created on first use in parseDateString and reused afterwards. Access goes through that
     * synchronized method because SimpleDateFormat keeps mutable parse state.
     */
    @SuppressLint("SimpleDateFormat")
    private SimpleDateFormat dateFormat = null;

    @Override
    @SuppressLint("DefaultLocale")
    public void execute(Map<String, Object> arguments, Context context) throws MissingArgumentException {
        ZBi instance = ZBi.getInstance();

        // outer callback
        String requestId = (String) arguments.get(Param.REQUEST_ID);
        Log.d(TAG, "Recieved callback 'requestId': " + requestId);
        if (requestId == null) {
            throw new MissingArgumentException("You must specify param: " + Param.REQUEST_ID);
        }

        @SuppressWarnings("unchecked")
        Map<String, Object> event = (Map<String, Object>) arguments.get(Param.EVENT);

        // A missing event, or one lacking either key, gets IncorrectParams before any date is
        // examined.
        if (event == null || !event.containsKey(Param.START) || !event.containsKey(Param.END)) {
            Log.w(TAG, "Recieved param 'event': null");
            instance.sendClientErrorCallback(requestId, GenericError.IncorrectParams);
            return;
        }

        String start = (String) event.get(Param.START);
        // A start or end that is empty or fails ParamUtility.isValidCalendarDate also gets
        // IncorrectParams, so only strings passing that check reach parseDateString.
        if (start == null || start.length() < 1 || !ParamUtility.isValidCalendarDate(start)) {
            Log.w(TAG, "Recieved param 'start': null");
            instance.sendClientErrorCallback(requestId, GenericError.IncorrectParams);
            return;
        }

        String end = (String) event.get(Param.END);
        if (end == null || end.length() < 1 || !ParamUtility.isValidCalendarDate(end)) {
            Log.w(TAG, "Recieved param 'end': null");
            instance.sendClientErrorCallback(requestId, GenericError.IncorrectParams);
            return;
        }

        Log.d(TAG, "Proceeding with calendar creation");
        // invoke native intent
        Intent intent = new Intent(Intent.ACTION_EDIT);

        // Devices whose manufacturer is exactly "Amazon" get the directory event type plus the
        // default category; all others get the single-item event type.
        if (Build.MANUFACTURER.equals("Amazon")) { // Amazon devices get the
            // directory event type
            intent.setType("vnd.android.cursor.dir/event");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
        } else {
            intent.setType("vnd.android.cursor.item/event");
        }

        // Begin and end are sent as epoch milliseconds. A string that passed validation but fails
        // to parse becomes the current time here rather than an error.
        intent.putExtra("beginTime", parseDateString(start));
        intent.putExtra("endTime", parseDateString(end));

        String summary = (String) event.get(Param.SUMMARY);
        String location = (String) event.get(Param.LOCATION);
        String description = (String) event.get(Param.DESCRIPTION);

        // recurrence strings
        @SuppressWarnings("unchecked")
        Map<String, Object> recurrence = (Map<String, Object>) event.get(Param.RECURRENCE);
        String recurrenceString = "";
        // Each recognised key appends a NAME=value; pair in map iteration order, and unknown keys
        // are skipped. For example, frequency "weekly" with interval "2" gives
        // "FREQ=WEEKLY;INTERVAL=2;" before trimming.
        if (recurrence != null && recurrence.size() > 0) {
            for (Map.Entry<String, Object> set : recurrence.entrySet()) {

                if (set.getKey().equals("frequency")) {
                    // A frequency that is null or "none" adds no FREQ part. The value must be a
                    // String, or its cast throws ClassCastException.
                    if (set.getValue() != null && !((String) set.getValue()).equals("none")) {
                        recurrenceString += "FREQ=" + set.getValue().toString().toUpperCase() + ";";
                    }
                }

                if (set.getKey().equals("interval")) {
                    recurrenceString += "INTERVAL=" + set.getValue() + ";";
                }

                if (set.getKey().equals("expires")) {
                    recurrenceString += "UNTIL=" + set.getValue() + ";";
                }

                if (set.getKey().equals("daysInWeek")) {
                    recurrenceString += "BYDAY=" + set.getValue() + ";";
                }

                if (set.getKey().equals("daysInMonth")) {
                    recurrenceString += "BYMONTHDAY=" + set.getValue() + ";";
                }

                if (set.getKey().equals("daysInYear")) {
                    recurrenceString += "BYYEARDAY=" + set.getValue() + ";";
                }
            }
            // Trimming the final separator turns "FREQ=WEEKLY;INTERVAL=2;" into
            // "FREQ=WEEKLY;INTERVAL=2".
            if (recurrenceString.endsWith(";")) { // strip out the last
                // semicolon from the string
                // if needed
                recurrenceString = recurrenceString.substring(0, recurrenceString.length() - 1);
            }
        }
        Log.d(TAG, "Final recurrence string:" + recurrenceString);

        // additional event parameters
        intent.putExtra("title", summary);
        intent.putExtra("eventLocation", location);
        intent.putExtra("description", description);
        // With no recurrence map, or one with no recognised keys, the rule is the empty string.
        intent.putExtra("rrule", recurrenceString);
        intent.putExtra("availability", CalendarContract.Events.AVAILABILITY_BUSY);
        intent.putExtra("accessLevel", CalendarContract.Events.ACCESS_DEFAULT);

        context.startActivity(intent);

        // make successful callback to client
        instance.sendClientCallback(requestId, null, null);
    }

    /**
     * Expects the pattern yyyy-MM-dd'T'HH:mmZ with a numeric zone offset such as -0700, and
     * returns milliseconds since the epoch. Any exception, including a pattern mismatch, is logged
     * and replaced by System.currentTimeMillis(), so the method never returns null.
     */
    private synchronized Long parseDateString(String theDateString) {
        Long time = null;
        try {
            if (dateFormat == null) {
                dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mmZ", Locale.US);
            }
            Date date = dateFormat.parse(theDateString);
            Log.d(TAG, "Returning time: " + date.getTime() + " or String: " + theDateString);
            time = date.getTime();

        } catch (Exception e) {
            Log.e(TAG, "Exception parsing date", e);
            Log.d(TAG, "Returning current time!");
            time = System.currentTimeMillis();
        }
        return time;
    }
}
