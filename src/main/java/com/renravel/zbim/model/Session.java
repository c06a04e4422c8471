/*
 * Abstract base for timed sessions that holds all state in one Bundle, so copies and parcels move
 * every key together. Subclasses decide through three hooks whether the id is valid, how to make a
 * new one and what extending means; getSessionId and startSession replace an invalid id first.
 * startSession records a start, stopSession folds the running span into a total and clears the
 * start, and getElapsedTime adds any running span to that total, all in whole seconds.
 */
package com.renravel.zbim.model;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.text.MessageFormat;
import java.util.Iterator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class Session implements Parcelable{

    private final static Logger logger = LoggerFactory.getLogger(Session.class);

    public final static String SESSION_ID = "session_id";
    public final static String SESSION_START = "session_start";
    public final static String SESSION_STOP = "session_stop";
    public final static String SESSION_TOTAL_ELAPSED = "total_elapsed";

    /**
     * Placeholder for unset string values; UserSession treats an id equal to it as unset.
     */
    public final static String SESSION_STRING_EMPTY = "-";
    public final static Long SESSION_TIME_UNSET = -1l;

    /**
     * Holds every session value, subclass keys included, and is the only state written to and read
     * from a parcel.
     */
    protected Bundle params;

    public Session() {
        super();
        params = new Bundle();
        params.putString(SESSION_ID, SESSION_STRING_EMPTY);
        params.putLong(SESSION_START, SESSION_TIME_UNSET);
        params.putLong(SESSION_STOP, SESSION_TIME_UNSET);
        params.putLong(SESSION_TOTAL_ELAPSED, SESSION_TIME_UNSET);
    }

    /**
     * Copies only the four base keys; each subclass copy constructor adds its own.
     */
    public Session(Session src){
        super();
        params = new Bundle();
        params.putString(SESSION_ID, src.params.getString(SESSION_ID, SESSION_STRING_EMPTY));
        params.putLong(SESSION_START, src.params.getLong(SESSION_START, SESSION_TIME_UNSET));
        params.putLong(SESSION_STOP, src.params.getLong(SESSION_STOP, SESSION_TIME_UNSET));
        params.putLong(SESSION_TOTAL_ELAPSED, src.params.getLong(SESSION_TOTAL_ELAPSED, SESSION_TIME_UNSET));
    }



    protected abstract boolean extendSession();
    protected abstract boolean sessionIdValid();
    protected abstract String generateNewId();

    public String getSessionId(){
        if(!sessionIdValid()){
            setSessionId(generateNewId());
        }

        return params.getString(SESSION_ID, SESSION_STRING_EMPTY);
    }
    public void setSessionId(String sessionId){
        params.putString(SESSION_ID, sessionId);
    }

    public void startSession(){
        if (!sessionIdValid()) {
            setSessionId(generateNewId());
        }

        long sessionStart = params.getLong(SESSION_START, SESSION_TIME_UNSET);
        long sessionEnd = params.getLong(SESSION_STOP, SESSION_TIME_UNSET);
        // Starts only from the fully unset state, so a second call while running keeps the first
        // start: calls at 1000 and then 1010 leave the start at 1000.
        if (sessionStart == SESSION_TIME_UNSET && sessionEnd == SESSION_TIME_UNSET) {
            params.putLong(SESSION_START, currentTimeSeconds());
        }
    }

    public void stopSession(){
        if(!sessionIdValid()){
            // The hook's return value is ignored; only its side effects matter here.
            extendSession();
        }

        long sessionStart = params.getLong(Session.SESSION_START, SESSION_TIME_UNSET);
        long sessionEnd = params.getLong(Session.SESSION_STOP, SESSION_TIME_UNSET);

        // Only a running session is folded in; stopping twice or before starting changes nothing.
        if(sessionStart != SESSION_TIME_UNSET && sessionEnd == SESSION_TIME_UNSET) {
            //We have a start without an end time, so add the elapsed time to the stored total.
            params.putLong(Session.SESSION_START, SESSION_TIME_UNSET);
            params.putLong(Session.SESSION_STOP, SESSION_TIME_UNSET);
            long totalTime = params.getLong(Session.SESSION_TOTAL_ELAPSED, SESSION_TIME_UNSET);
            if(totalTime == SESSION_TIME_UNSET)
                totalTime = 0;
            // For example, a start of 1000, a current time of 1030 and a prior total of 50 give a
            // total of 80, and the cleared start lets a later startSession begin a new span.
            totalTime += (currentTimeSeconds() - sessionStart);
            params.putLong(Session.SESSION_TOTAL_ELAPSED, totalTime);
        }
    }

    public long getElapsedTime(){
        long totalElapsed = params.getLong(SESSION_TOTAL_ELAPSED, SESSION_TIME_UNSET);
        if(totalElapsed == SESSION_TIME_UNSET){
            totalElapsed = 0;
        }

        long sessionStart = params.getLong(SESSION_START, SESSION_TIME_UNSET);
        long sessionEnd = params.getLong(SESSION_STOP, SESSION_TIME_UNSET);

        // For example, a total of 30, a start of 1000 and a current time of 1012 give 42, without
        // changing the stored values.
        if(sessionStart != SESSION_TIME_UNSET && sessionEnd == SESSION_TIME_UNSET){
            //We add what time is currently elapsed.
            totalElapsed += (currentTimeSeconds() - sessionStart);
        }
        return totalElapsed;
    }
    protected long currentTimeSeconds(){
        // Integer division truncates to whole seconds, so a span under one second can count as
        // zero or one.
        return System.currentTimeMillis()/1000;
    }


    //Parcelable
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeBundle(params);
    }

    /**
     * Restores the whole bundle written by writeToParcel, so subclass keys come back without any
     * subclass code.
     */
    protected Session(Parcel source) {
        params = source.readBundle();
    }

    /**
     * Logs key names only, not values, at debug level.
     */
    protected void dumpParams(String origin) {
        StringBuffer b = new StringBuffer();
        b.append(MessageFormat.format("{0} Session params: \n", origin));
        Iterator<String> dumpItor = params.keySet().iterator();
        while (dumpItor.hasNext()) {
            b.append("...").append(dumpItor.next()).append("\n");
        }
        b.append("Session params done....");
        logger.debug(b.toString());
    }
}
