/*
 * Session carrying a start and an end time in seconds alongside the base values, all stored in the
 * params bundle and so carried through parcels and copies alike.
 */
package com.renravel.zbim.model;

import android.os.Parcel;
import android.os.Parcelable;

@SuppressWarnings({"UnusedDeclaration"})
public class SdkSession extends Session implements Parcelable {

    public final static String SDK_SESSION_START_SECONDS = "sdk_session_start_seconds";
    public final static String SDK_SESSION_END_SECONDS = "sdk_session_end_seconds";

    public SdkSession(){
        super();
        // Both times start at SESSION_TIME_UNSET until something stores a real value.
        params.putLong(SDK_SESSION_START_SECONDS, SESSION_TIME_UNSET);
        params.putLong(SDK_SESSION_END_SECONDS, SESSION_TIME_UNSET);
    }

    public SdkSession(SdkSession src){
        super(src);
        params.putLong(SDK_SESSION_START_SECONDS, src.params.getLong(SDK_SESSION_START_SECONDS, SESSION_TIME_UNSET));
        params.putLong(SDK_SESSION_END_SECONDS, src.params.getLong(SDK_SESSION_END_SECONDS, SESSION_TIME_UNSET));
    }

    protected SdkSession(Parcel source) {
        super(source);
    }

    // stopSession calls this on every stop because the id check always fails; returning false has
    // no other effect.
    @Override
    protected boolean extendSession() {
        return false;
    }

    // Always false, so every getSessionId or startSession call replaces the stored id with
    // generateNewId's result.
    @Override
    protected boolean sessionIdValid() {
        return false;
    }

    @Override
    protected String generateNewId() {
        return null;
    }



    public static final Parcelable.Creator<SdkSession> CREATOR = new Parcelable.Creator<SdkSession>() {
        @Override
        public SdkSession createFromParcel(Parcel source) {
            return new SdkSession(source);
        }

        @Override
        public SdkSession[] newArray(int size) {
            return new SdkSession[size];
        }
    };
}
