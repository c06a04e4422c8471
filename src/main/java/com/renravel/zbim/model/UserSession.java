/*
 * Session for an app user that adds a user id, a user-session id and a new-user flag to the base
 * values in the params bundle. Its id check fails while the id is still the placeholder, so the
 * first getSessionId or startSession call stores a random UUID. After that the id stays fixed.
 */
package com.renravel.zbim.model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.UUID;

public class UserSession extends Session implements Parcelable{

    private static final String SHARED_PREFERENCE_ZBIM_ROOT = "com.renravel.zbim";
    public final static String USER_ID = "content_user_id";
    public final static String USER_ISNEW = "content_user_isnew";
    public final static String USER_SESSION_ID = "content_user_session_id";

    public static final String SHARED_PREFERENCES_KEY_FIRST_SESSION_FOR_USER_PREFIX = "firstSessionForUser.";
    public static final String SHARED_PREFERENCES_KEY_ACTIVE_USER = "activeUser";
    public static final String SHARED_PREFERENCES_KEY_USER_TAGS_PREFIX = "tagsForUser.";
    public static final String SHARED_PREFERENCES_KEY_USER_CONTENT_CONSUMED_PREFIX = "contentConsumed.";

    public UserSession(){
        super();
        // Defaults are placeholder ids and a false new-user flag.
        params.putString(USER_ID, SESSION_STRING_EMPTY);
        params.putString(USER_SESSION_ID, SESSION_STRING_EMPTY);
        params.putBoolean(USER_ISNEW, false);
    }

    /**
     * The base copy handles the shared keys; this adds the three user keys with the same defaults.
     */
    public UserSession(UserSession src){
        super(src);
        params.putString(USER_ID, src.params.getString(USER_ID, SESSION_STRING_EMPTY));
        params.putString(USER_SESSION_ID, src.params.getString(USER_SESSION_ID, SESSION_STRING_EMPTY));
        params.putBoolean(USER_ISNEW, src.params.getBoolean(USER_ISNEW, false));
    }

    /**
     * All user keys come back from the parceled bundle read by the base class.
     */
    protected UserSession(Parcel src){
        super(src);
    }

    /**
     * Builds the copy through the copy constructor, so the result has its own new bundle holding
     * the same values.
     */
    @Override
    protected UserSession clone() throws CloneNotSupportedException{
        return new UserSession(this);
    }

    public boolean isNewUser(){
        return params.getBoolean(USER_ISNEW, false);
    }
    public void setNewUser(boolean newUser){
        params.putBoolean(USER_ISNEW, newUser);
    }

    public String getUserId() {
        return params.getString(USER_ID, SESSION_STRING_EMPTY);
    }
    public void setUserId(String userId){
        params.putString(USER_ID, userId);
    }

    public String getUserSessionId() {
        return params.getString(USER_SESSION_ID, SESSION_STRING_EMPTY);
    }
    public void setUserSessionId(String userSessionId){
        params.putString(USER_SESSION_ID, userSessionId);
    }



    /**
     * Always true; stopSession calls it while the id is invalid but ignores the result.
     */
    @Override
    protected boolean extendSession() {
        return true;
    }

    /**
     * Returns false only while the stored id equals the placeholder; any other string, including
     * one stored through setSessionId, counts as valid. For example, a fresh instance returns
     * false, and once getSessionId has stored a UUID it returns true.
     */
    @Override
    protected boolean sessionIdValid() {
        boolean ret = true;
        if(SESSION_STRING_EMPTY.equals(params.getString(SESSION_ID, SESSION_STRING_EMPTY))){
            Context context = null;
            if(false){
                String userId = context.getSharedPreferences(SHARED_PREFERENCE_ZBIM_ROOT, 0).getString(SHARED_PREFERENCES_KEY_ACTIVE_USER, Session.SESSION_STRING_EMPTY);
                if(!Session.SESSION_STRING_EMPTY.equals(userId)){
                    setSessionId(userId);
                }
                else
                    ret = false;
            }
            else
                ret = false;
        }

        return ret;
    }

    @Override
    protected String generateNewId() {
        return UUID.randomUUID().toString();
    }



    /********* PARCELABLE **********/

    public static final Parcelable.Creator<UserSession> CREATOR= new Parcelable.Creator<UserSession>(){
        @Override
        public UserSession createFromParcel(Parcel source) {
            return new UserSession(source);
        }

        @Override
        public UserSession[] newArray(int size) {
            return new UserSession[size];
        }
    };
}
