/*
 * Keeps per-user state in shared preferences: which user is active, the SDK session in which each
 * user was created, which content IDs each user has consumed, and tag usage counts per user. A
 * user exists exactly when a tags key is stored for it, so createUser must run before
 * setActiveUserID will accept that ID. Switching the active user starts a timed user session whose
 * counting can be paused and resumed, and whose progress goes to the metrics manager as
 * "user_session_updated" events. Tag reads come back sorted by descending count, and an in-memory
 * snapshot can pin one user's tags for reads that opt in to it.
 */
package com.renravel.zbim;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.renravel.zbim.exceptions.ZBiMInvalidOperationException;
import com.renravel.zbi.ZBi;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.Vector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class UserManager {

    protected static final String SHARED_PREFERENCES_KEY_ACTIVE_USER = "activeUser"; // UserID
    protected static final String SHARED_PREFERENCES_KEY_FIRST_SESSION_FOR_USER_PREFIX = "firstSessionForUser."; // UserID
    /**
     * Followed by the user ID; the stored value is a JSON list of that user's consumed content
     * IDs.
     */
    protected static final String SHARED_PREFERENCES_KEY_USER_CONTENT_CONSUMED_PREFIX = "contentConsumed.";
    /**
     * Followed by the user ID; the stored value is a JSON object mapping each tag to its usage
     * count, and getUserIDs treats every key with this prefix as a user.
     */
    protected static final String SHARED_PREFERENCES_KEY_USER_TAGS_PREFIX = "tagsForUser.";

    /**
     * Outcome of the shared guard run at the start of each content-consumption query; the callers'
     * switches have no default, so ValidState falls through to the real work.
     */
    private enum UserManagerFailureStates {
        ZBiMStateDisabled,
        ZBiMStateUninitialized,
        ActiveUserIdInvalid,
        ValidState,
    }

    private enum ContentConsumedFailureStates {
        ContentIdInvalid,
        JSONDataEmpty,
        ValidState
    }

    private static final Logger logger = LoggerFactory.getLogger(UserManager.class);
    /**
     * Static, so every instance shares it, and each constructor call replaces it.
     */
    private static ZBiMInternal mZBiMInternal;

    private String mActiveUserID;

    /**
     * Random UUID produced by createNewUserSession; it is stored as the user's first session only
     * if none was stored before.
     */
    private String mActiveUserSessionID;
    private long mUserSessionStartTime;
    /**
     * Total duration sent in the last metric, so the next metric can report only the time added
     * since.
     */
    private long mUserSessionLastDurationReported;
    /**
     * Seconds summed from finished counting intervals, not counting the interval now running.
     */
    private long mUserSessionDuration;
    /**
     * Start of the current counting interval, or zero while counting is paused.
     */
    private long mUserSessionIntervalStartTime;
    /**
     * SDK session ID taken when this user session was created; resumeCountingTimeForUserSession
     * compares it to the live one to decide whether to start a new user session.
     */
    private String mSDKSessionID;

    /**
     * Copy of one user's sorted tag counts, served by getTagsForUser only when its caller passes
     * ignoreSnapshot as false.
     */
    private LinkedHashMap<String, Long> mTagsFrequenciesSnapshot;
    private String mUserIDForSnapshot;

    public UserManager(ZBiMInternal zbim) {
        mZBiMInternal = zbim;
    }

    /**
     * Uninitialized is tested before Disabled, so if both flags are set the caller logs the
     * uninitialized message.
     */
    private UserManagerFailureStates verifyUserManagerPreConditions() {
        StateManager s = mZBiMInternal.getStateManager();

        if (s.hasSet(ZBiMState.Uninitialized)) {
            return UserManagerFailureStates.ZBiMStateUninitialized;
        } else if (s.hasSet(ZBiMState.Disabled)) {
            return UserManagerFailureStates.ZBiMStateDisabled;
        } else if (mActiveUserID == null || mActiveUserID.length() <= 0) {
            return UserManagerFailureStates.ActiveUserIdInvalid;
        }

        return UserManagerFailureStates.ValidState;
    }

    private ContentConsumedFailureStates verifyContentConsumedPreConditions(String contentId,
                                                                            String jsonData) {
        if (contentId == null || !(contentId.length() > 0)) {
            return ContentConsumedFailureStates.ContentIdInvalid;
        } else if (jsonData == null || !(jsonData.length() > 0)) {
            return ContentConsumedFailureStates.JSONDataEmpty;
        }
        return ContentConsumedFailureStates.ValidState;
    }

    /**
     * Falls back to the stored active user ID and goes through setActiveUserID, so that ID must
     * still have a tags key or setActiveUserID throws; a successful load also starts a new user
     * session.
     */
    protected String getActiveUserID() {
        if (mActiveUserID != null) {
            return mActiveUserID;
        }

        String temp = Utilities.readFromSharedPreferences(mZBiMInternal.getContext(), SHARED_PREFERENCES_KEY_ACTIVE_USER);

        if (temp == null) {
            return null;
        }

        // mActiveUserID is still null at this point, so setActiveUserID skips the closing report
        // for a previous session and goes straight to creating one.
        setActiveUserID(temp);

        return mActiveUserID;
    }

    /**
     * Rejects an ID that createUser has never stored, closes the old user's session with a final
     * metric, then starts a fresh session for the new user and saves the ID as active.
     */
    protected void setActiveUserID(String activeUserID) {
        if (activeUserID == null || activeUserID.length() <= 0) {
            logger.error("activeUserID cannot be null or empty.");
            throw new IllegalArgumentException("UserID cannot be null or empty.");
        }

        if (mActiveUserID != null && mActiveUserID.equals(activeUserID)) {
            logger.warn("{}Active user already set to {}", "com.renravel.zbim.public_log", activeUserID);
            return;
        }

        // Existence is checked through the stored tags keys, so an ID written by createUser passes
        // even if that user was never active before.
        List<String> existingUsers = getUserIDs();
        if (!existingUsers.contains(activeUserID)) {
            logger.error("No user was created for the userId");
            throw new ZBiMInvalidOperationException("Trying to set an invalid user ID as the current active user.");
        }

        // Update last time for previous User Session
        if (mActiveUserID != null && mActiveUserID.length() > 0) {
            if (mActiveUserSessionID != null && mActiveUserSessionID.length() > 0) {
                reportUserSessionUpdatedMetric();
            }
        }

        if (!activeUserID.equals(mActiveUserID)) {
            mActiveUserID = activeUserID;

            createNewUserSession();

            // Drops the snapshot when switching users.
            mTagsFrequenciesSnapshot = null;
            mUserIDForSnapshot = null;

            Utilities.storeInSharedPreferences(mZBiMInternal.getContext(), SHARED_PREFERENCES_KEY_ACTIVE_USER, mActiveUserID);

            String key = SHARED_PREFERENCES_KEY_FIRST_SESSION_FOR_USER_PREFIX + activeUserID;
            String sessionID = Utilities.readFromSharedPreferences(mZBiMInternal.getContext(), key);
            // Only the first session ID ever seen for this user is kept; later switches back to
            // the user leave it untouched.
            if (sessionID == null || !(sessionID.length() > 0)) {
                Utilities.storeInSharedPreferences(mZBiMInternal.getContext(), key, mActiveUserSessionID);
            }

            // Report new session created metric
            reportUserSessionUpdatedMetric();
        }
    }

    protected String getActiveUserSessionID() {
        return mActiveUserSessionID;
    }

    /**
     * Adds the seconds of the running interval to the stored total; for example, a total of 30
     * with the interval started at 1000 and the clock at 1010 gives 40. It throws while paused
     * because the interval start is then zero.
     */
    protected long getActiveUserSessionDuration() {
        if (mUserSessionIntervalStartTime <= 0) {
            throw new RuntimeException("Querying active user session's start time before" +
                    " an active user session has been created.");
        }
        return mUserSessionDuration + Utilities.currentTimeSecs() - mUserSessionIntervalStartTime;
    }

    /**
     * Moves the running interval into mUserSessionDuration and marks the session paused by zeroing
     * the interval start; calling it twice in a row throws.
     */
    protected void pauseCountingTimeForUserSession() {
        if (mUserSessionIntervalStartTime == 0) {
            throw new RuntimeException("Trying to pause counting time for a user session that has not been started/resumed.");
        }
        mUserSessionDuration += Utilities.currentTimeSecs() - mUserSessionIntervalStartTime;
        mUserSessionIntervalStartTime = 0;
        logger.debug("Paused counting time for user session.");
    }

    /**
     * Starts a new counting interval; if the SDK session changed while paused, it sends a final
     * metric for the old user session and then opens a new one.
     */
    protected void resumeCountingTimeForUserSession() {
        if (mUserSessionIntervalStartTime > 0) {
            throw new RuntimeException("Trying to resume counting time for a user session that has not been paused.");
        }
        long currentTime = Utilities.currentTimeSecs();
        mUserSessionIntervalStartTime = currentTime;
        logger.debug("Resumed counting time for user session.");

        // The report runs before createNewUserSession so that it still carries the old user
        // session and SDK session IDs.
        if (!mSDKSessionID.equals(mZBiMInternal.getSDKSessionID())) {
            reportUserSessionUpdatedMetric();
            createNewUserSession();
        }
    }

    protected boolean isCountingTimeForUserSession() {
        return mUserSessionIntervalStartTime > 0;
    }

    /**
     * Resets every timing field, so the new session starts counting at once and its first metric
     * reports a duration of zero.
     */
    private void createNewUserSession() {
        mActiveUserSessionID = UUID.randomUUID().toString();
        mUserSessionStartTime = Utilities.currentTimeSecs();
        mUserSessionIntervalStartTime = mUserSessionStartTime;
        mUserSessionDuration = 0;
        mUserSessionLastDurationReported = 0;
        mSDKSessionID = mZBiMInternal.getSDKSessionID();
        logger.debug("Created new user session with ID " + mActiveUserSessionID);
        reportUserSessionUpdatedMetric();
    }

    /**
     * Sends both the running total and the time added since the last report; for example, a last
     * reported total of 40 and a current total of 55 give session_duration 55 and duration 15. It
     * throws through getActiveUserSessionDuration if counting is paused.
     */
    protected void reportUserSessionUpdatedMetric() {
        long currentTimestamp = Utilities.currentTimeSecs();
        long activeUserSessionDuration = getActiveUserSessionDuration();
        long sessionDurationDelta = activeUserSessionDuration - mUserSessionLastDurationReported;
        // Stored before the map is filled, so session_duration below carries the new total, not
        // the previous one.
        mUserSessionLastDurationReported = activeUserSessionDuration;
        HashMap<String, Object> metricAttributes = new HashMap<>();
        metricAttributes.put("start_time", mUserSessionStartTime);
        metricAttributes.put("end_time", currentTimestamp);
        metricAttributes.put("session_duration", mUserSessionLastDurationReported);
        metricAttributes.put("duration", sessionDurationDelta);
        metricAttributes.put("sdk_session_id", mSDKSessionID);
        metricAttributes.put("user_id", mActiveUserID);
        metricAttributes.put("user_session_id", mActiveUserSessionID);
        boolean firstTimeUser = isFirstTimeUser(mActiveUserID);
        metricAttributes.put("is_new_user", firstTimeUser);
        mZBiMInternal.getMetricsManager().reportMetric("user_session_updated", metricAttributes);
    }

    /**
     * Reports the new user with the tag names sorted by descending count; because createUser has
     * just stored the current SDK session as the user's first, is_new_user comes out true when
     * called from there.
     */
    protected void reportNewUserCreatedMetric(String userId) {
        HashMap<String, Object> metricAttributes = new HashMap<>();
        boolean firstTimeUser = isFirstTimeUser(userId);
        metricAttributes.put("is_new_user", firstTimeUser);
        metricAttributes.put("user_id", userId);
        metricAttributes.put("user_session_id", getActiveUserSessionID());
        metricAttributes.put("sdk_session_id", mZBiMInternal.getSDKSessionID());
        LinkedHashMap<String, Long> tagsWithFrequencyCounts = getTagsForUser(userId);
        metricAttributes.put("tags", tagsWithFrequencyCounts.keySet().toArray(new String[tagsWithFrequencyCounts.size()]));

        mZBiMInternal.getMetricsManager().reportMetric("new_user_activated", metricAttributes);
    }

    /**
     * Adds the content ID to the active user's stored list; a duplicate returns true without
     * writing, and stored data that cannot be parsed is replaced by a list holding only the new
     * ID.
     */
    protected boolean recordContentConsumed(String contentId) {
        switch (verifyUserManagerPreConditions()) {
            case ZBiMStateUninitialized:
                logger.error("Unable to record content consumption. ZBiM SDK is in a uninitialized state.");
                return false;
            case ZBiMStateDisabled:
                logger.error("Unable to record content consumption. ZBiM SDK is in a disabled state. " +
                        "Recovery Suggestion: App needs to be updated to reset ZBiM SDK's state.");
                return false;
            case ActiveUserIdInvalid:
                logger.error("Unable to record content consumption. ActiveUserID is not set.");
                return false;
        }

        String SHARED_PREFERENCES_KEY_USER_CONTENT_CONSUMED = SHARED_PREFERENCES_KEY_USER_CONTENT_CONSUMED_PREFIX +
                mActiveUserID;
        // The read comes before the list is built because each consumed ID is kept in one JSON
        // array per user.
        String jsonData = Utilities.readFromSharedPreferences(mZBiMInternal.getContext(), SHARED_PREFERENCES_KEY_USER_CONTENT_CONSUMED);

        Vector<String> contentConsumed;

        if (jsonData == null) {
            contentConsumed = new Vector<>();
        } else {
            try {
                Type contentIDsListType = new TypeToken<Vector<String>>() {
                }.getType();
                contentConsumed = ZBi.Gson_Parser.fromJson(jsonData, contentIDsListType);
            } catch (JsonSyntaxException ex) {
                contentConsumed = new Vector<>();
                logger.error("Unexpected data format found when updating content consumed data for content ID ({}) " +
                        "Recovering by creating an empty set. Some content-consumed data may have been lost. Error: {}", contentId, ex);
            }
            // Parsing a JSON null gives null rather than throwing, so this case also starts from
            // an empty list.
            if (contentConsumed == null)
                contentConsumed = new Vector<>();
        }

        if (contentConsumed.contains(contentId)) {
            logger.warn("Content ID ({}) has already been recorded as consumed. Ignoring.", contentId);
            return true;
        }

        contentConsumed.add(contentId);
        Utilities.storeInSharedPreferences(mZBiMInternal.getContext(), SHARED_PREFERENCES_KEY_USER_CONTENT_CONSUMED, ZBi.Gson_Parser.toJson(contentConsumed));

        return true;
    }

    /**
     * Returns false without logging when the user has no stored list yet, and false with an error
     * log when the stored data cannot be parsed.
     */
    protected boolean isContentConsumed(String contentId) {
        switch (verifyUserManagerPreConditions()) {
            case ZBiMStateUninitialized:
                logger.error("Unable to check if content has been consumed. ZBiM SDK is in a uninitialized state.");
                return false;
            case ZBiMStateDisabled:
                logger.error("Unable to check if content has been consumed. ZBiM SDK is in a disabled state. " +
                        "Recovery Suggestion: App needs to be updated to reset ZBiM SDK's state.");
                return false;
            case ActiveUserIdInvalid:
                logger.error("Unable to check if content has been consumed. ActiveUserID is not set.");
                return false;
        }

        String SHARED_PREFERENCES_KEY_USER_CONTENT_CONSUMED = SHARED_PREFERENCES_KEY_USER_CONTENT_CONSUMED_PREFIX + mActiveUserID;
        String jsonData = Utilities.readFromSharedPreferences(mZBiMInternal.getContext(), SHARED_PREFERENCES_KEY_USER_CONTENT_CONSUMED);

        switch (verifyContentConsumedPreConditions(contentId, jsonData)) {
            case ContentIdInvalid:
                logger.error("Unable to check if content has been consumed. Invalid content ID provided as parameter. Please provide a valid content ID.");
                return false;
            case JSONDataEmpty:
                return false;
        }

        Vector<String> contentConsumed;
        try {
            Type contentIDsListType = new TypeToken<Vector<String>>() {
            }.getType();
            contentConsumed = ZBi.Gson_Parser.fromJson(jsonData, contentIDsListType);
        } catch (JsonSyntaxException ex) {
            logger.error("Unexpected data format found when updating content consumed data for content ID. Error: {}", ex);
            return false;
        }
        return contentConsumed.contains(contentId);
    }

    /**
     * True only when the active user's stored list holds at least one ID; a missing or empty value
     * means nothing was consumed.
     */
    protected boolean hasConsumedContent() {
        switch (verifyUserManagerPreConditions()) {
            case ZBiMStateUninitialized:
                logger.error("Unable to check if content has been consumed. ZBiM SDK is in a uninitialized state.");
                return false;
            case ZBiMStateDisabled:
                logger.error("Unable to check if content has been consumed. ZBiM SDK is in a disabled state. " +
                        "Recovery Suggestion: App needs to be updated to reset ZBiM SDK's state.");
                return false;
            case ActiveUserIdInvalid:
                logger.error("Unable to check if content has been consumed. ActiveUserID is not set.");
                return false;
        }

        String contentConsumedKey = SHARED_PREFERENCES_KEY_USER_CONTENT_CONSUMED_PREFIX + mActiveUserID;
        String jsonData = Utilities.readFromSharedPreferences(mZBiMInternal.getContext(), contentConsumedKey);

        if (jsonData == null || !(jsonData.length() > 0))
            return false;

        Vector<String> contentConsumed;
        try {
            Type contentConsumedType = new TypeToken<Vector<String>>() {
            }.getType();
            contentConsumed = ZBi.Gson_Parser.fromJson(jsonData, contentConsumedType);
        } catch (JsonSyntaxException ex) {
            logger.error("Unexpected data format found when updating content consumed data for content ID. Error: {}", ex);
            return false;
        }

        return !contentConsumed.isEmpty();
    }

    /**
     * A user counts as new for the whole SDK session in which createUser ran, since that call
     * stores the current SDK session ID under the first-session key compared here.
     */
    protected boolean isFirstTimeUser(String userID) {
        if (userID == null || userID.length() <= 0) {
            throw new IllegalArgumentException("User ID cannot be null or empty when checking if this is a first time user.");
        }
        String userFirstSessionKey = SHARED_PREFERENCES_KEY_FIRST_SESSION_FOR_USER_PREFIX + userID;
        String userFirstSessionID = Utilities.readFromSharedPreferences(mZBiMInternal.getContext(), userFirstSessionKey);
        return userFirstSessionID.equals(mZBiMInternal.getSDKSessionID());
    }

    /**
     * Writes the tags key that makes the user exist, giving each tag a count of 1; duplicate tags
     * in the array collapse into one entry, and a null array stores an empty map.
     */
    protected void createUser(@NonNull String userID, @Nullable String[] tags)
            throws IllegalArgumentException, ZBiMInvalidOperationException {
        if (userID == null || userID.isEmpty()) {
            throw new IllegalArgumentException("userID cannot be null or empty.");
        }

        if (getUserIDs().contains(userID)) {
            throw new ZBiMInvalidOperationException("Attempting to create an already existing user (" + userID + "). " +
                    "Recovery Suggestion: You can reset user's tag data or keep updating existing set.");
        }

        HashMap<String, Long> tagsWithUsageFrequencies = new HashMap<>();
        if (tags != null){
            for (String tag : tags){
                tagsWithUsageFrequencies.put(tag, (long) 1);
            }
        }

        String tagsKey = SHARED_PREFERENCES_KEY_USER_TAGS_PREFIX + userID;
        // Stored even when there are no tags, because getUserIDs finds users only by this key.
        Utilities.storeInSharedPreferences(mZBiMInternal.getContext(), tagsKey, ZBi.Gson_Parser.toJson(tagsWithUsageFrequencies));

        String userFirstSessionKey = SHARED_PREFERENCES_KEY_FIRST_SESSION_FOR_USER_PREFIX + userID;
        Utilities.storeInSharedPreferences(mZBiMInternal.getContext(), userFirstSessionKey, mZBiMInternal.getSDKSessionID());

        reportNewUserCreatedMetric(userID);
    }

    /**
     * Scans every stored key and strips the tags prefix, so the list order follows the map's
     * iteration order and is not sorted.
     */
    protected ArrayList<String> getUserIDs() {
        ArrayList<String> listSharedPrefs = new ArrayList<>();

        Map<String, ?> datalist = Utilities.getAllFromSharedPreferences(mZBiMInternal.getContext());
        for (Map.Entry<String, ?> entry : datalist.entrySet()) {
            String keyname = entry.getKey();
            if (keyname.startsWith(SHARED_PREFERENCES_KEY_USER_TAGS_PREFIX)) {
                String username = keyname.substring(SHARED_PREFERENCES_KEY_USER_TAGS_PREFIX.length());
                listSharedPrefs.add(username);
            }
        }

        return listSharedPrefs;
    }

    protected LinkedHashMap<String, Long> getTagsForUser(String userID)
            throws IllegalArgumentException, IllegalStateException {
        return getTagsForUser(userID, true);
    }

    /**
     * With ignoreSnapshot false and a snapshot taken for this user, returns a clone of it;
     * otherwise it parses the stored counts and orders them. Missing, empty or unparsable stored
     * data throws IllegalStateException.
     */
    protected LinkedHashMap<String, Long> getTagsForUser(String userID, boolean ignoreSnapshot)
            throws IllegalArgumentException, IllegalStateException {
        if (userID == null || !(userID.length() > 0)) {
            throw new IllegalArgumentException("User ID cannot be null or empty when getting tags for user.");
        }
        LinkedHashMap<String, Long> result;
        if (mUserIDForSnapshot != null && mUserIDForSnapshot.equals(userID) && !ignoreSnapshot) {
            // A clone is returned so that callers who change the map cannot change the snapshot.
            result = (LinkedHashMap<String, Long>) mTagsFrequenciesSnapshot.clone();
        } else {
            String key = SHARED_PREFERENCES_KEY_USER_TAGS_PREFIX + userID;

            String jsonData = Utilities.readFromSharedPreferences(mZBiMInternal.getContext(), key);

            HashMap<String, Long> tempTags;
            if (jsonData == null || !(jsonData.length() > 0)) {
                throw new IllegalStateException("Incorrect tags data format for existing user.");
            }

            try {
                Type tagsListType = new TypeToken<HashMap<String, Long>>() {
                }.getType();
                tempTags = ZBi.Gson_Parser.fromJson(jsonData, tagsListType);
            } catch (JsonSyntaxException ex) {
                throw new IllegalStateException("Incorrect format for tags data.", ex);
            }

            result = new LinkedHashMap<>(); // Tags ordered by descending usage frequency

            // Selection sort: each pass takes the highest remaining count and removes it; for
            // example, {a=2, b=5, c=1} becomes b=5, a=2, c=1. Because the comparison is strict, a
            // tie goes to the tag met first in the HashMap's iteration order.
            int numberOfTags = tempTags.size();
            if (numberOfTags > 0) {
                for (int i = 0; i < numberOfTags; i++) {
                    long maxFrequency = 0;
                    String tagWithMaxFrequency = null;
                    long currentFrequency;

                    for (String tag : tempTags.keySet()) {
                        currentFrequency = tempTags.get(tag);
                        if (currentFrequency > maxFrequency) {
                            maxFrequency = currentFrequency;
                            tagWithMaxFrequency = tag;
                        }
                    }
                    result.put(tagWithMaxFrequency, maxFrequency);
                    tempTags.remove(tagWithMaxFrequency);
                }
            }
        }
        return result;
    }

    /**
     * Raises the count of each listed tag by one, or adds it with a count of 1, and then stores
     * the result; it only accepts the active user's ID.
     */
    protected void recordTagsUsage(String userID, String[] tags) {
        if (userID == null || !(userID.length() > 0)) {
            throw new IllegalArgumentException("User ID cannot be null or empty when recording tag usage.");
        }

        if (tags != null && tags.length > 0) {

            if (!getActiveUserID().equals(userID)) {
                throw new UnsupportedOperationException("Cannot record tag usage for a user ID that's not the current active user.");
            }

            // Reads stored data rather than the snapshot, so any snapshot keeps the counts it held
            // when it was taken.
            LinkedHashMap<String, Long> tagsWithUsageFrequency = getTagsForUser(userID);
            boolean reportUserProfileUpdatedMetric = false;
            for (String tag : tags) {
                if (tagsWithUsageFrequency.containsKey(tag)) {
                    tagsWithUsageFrequency.put(tag, tagsWithUsageFrequency.get(tag) + 1);
                } else {
                    tagsWithUsageFrequency.put(tag, (long) 1);
                    // Only a tag not seen before counts as a profile change; raising an existing
                    // count sends no metric.
                    reportUserProfileUpdatedMetric = true;
                }
            }
            if (reportUserProfileUpdatedMetric){
                HashMap<String, Object> metricAttributes = new HashMap<>();
                // Carries every tag name the user now has, not just the ones added by this call.
                metricAttributes.put("tags", tagsWithUsageFrequency.keySet().toArray());
                metricAttributes.put("user_id", mZBiMInternal.getUserManager().getActiveUserID());
                metricAttributes.put("user_session_id", mZBiMInternal.getUserManager().getActiveUserSessionID());
                metricAttributes.put("sdk_session_id", mZBiMInternal.getSDKSessionID());
                mZBiMInternal.getMetricsManager().reportMetric("user_profile_updated", metricAttributes);
            }

            String key = SHARED_PREFERENCES_KEY_USER_TAGS_PREFIX + userID;

            // The written order may no longer be sorted after the increments; getTagsForUser sorts
            // again on every read.
            String jsonData = ZBi.Gson_Parser.toJson(tagsWithUsageFrequency);

            Utilities.storeInSharedPreferences(mZBiMInternal.getContext(), key, jsonData);
        }
    }

    /**
     * Applies signed changes to the active user's counts. For example, a=3 with a change of -3
     * reaches 0 and is removed, a new tag with -2 is ignored, and a new tag with 4 is added with a
     * count of 4.
     */
    protected void updateTagUsageCountsForActiveUser(@NonNull HashMap<String, Integer> tags) {
        String activeUserID = getActiveUserID();
        if (activeUserID == null || activeUserID.isEmpty()) {
            throw new ZBiMInvalidOperationException("Cannot update tag counts for undefined active user. Set active " +
                    "user before attempting to update tag usage counts.");
        }

        if (tags == null || tags.size() == 0) {
            throw new IllegalArgumentException("tags parameter cannot be undefined or empty when updating tag usage counts.");
        }

        LinkedHashMap<String, Long> tagsWithUsageFrequency = getTagsForUser(activeUserID);
        for (String tag : tags.keySet()) {
            Integer magnitude = tags.get(tag);
            if (tagsWithUsageFrequency.containsKey(tag)) {
                Long usageCount = tagsWithUsageFrequency.get(tag) + magnitude;
                if (usageCount <= 0) {
                    tagsWithUsageFrequency.remove(tag);
                } else {
                    tagsWithUsageFrequency.put(tag, usageCount);
                }
            } else if (magnitude > 0) {
                tagsWithUsageFrequency.put(tag, (long) magnitude);
            }
        }

        String key = SHARED_PREFERENCES_KEY_USER_TAGS_PREFIX + activeUserID;
        String jsonData = ZBi.Gson_Parser.toJson(tagsWithUsageFrequency);
        Utilities.storeInSharedPreferences(mZBiMInternal.getContext(), key, jsonData);
    }

    /**
     * Removes one tag from the active user's stored counts; a tag that is not stored throws
     * instead of doing nothing.
     */
    protected void deleteTag(String userID, String tag) {
        if (userID == null || !(userID.length() > 0)) {
            throw new IllegalArgumentException("User ID cannot be null or empty when recording tag usage.");
        }
        if (tag == null || !(tag.length() > 0)) {
            throw new IllegalArgumentException("Tag cannot be null or empty when recording tag usage.");
        }

        if (!getActiveUserID().equals(userID)) {
            throw new UnsupportedOperationException("Cannot delete tag for a user ID that's not the current active user.");
        }

        LinkedHashMap<String, Long> tagsWithUsageFrequency = getTagsForUser(userID);
        if (!tagsWithUsageFrequency.containsKey(tag)) {
            throw new UnsupportedOperationException("Cannot delete non-existent tag.");
        }
        tagsWithUsageFrequency.remove(tag);

        String key = SHARED_PREFERENCES_KEY_USER_TAGS_PREFIX + userID;

        // The tags are copied into a plain HashMap before saving, which drops the order; reads
        // sort again anyway.
        HashMap<String, Long> tagsDataToRecord = new HashMap<>();
        for (String tempTag : tagsWithUsageFrequency.keySet()) {
            tagsDataToRecord.put(tempTag, tagsWithUsageFrequency.get(tempTag));
        }

        String jsoneData = ZBi.Gson_Parser.toJson(tagsDataToRecord);

        Utilities.storeInSharedPreferences(mZBiMInternal.getContext(), key, jsoneData);
    }

    /**
     * Clears any snapshot first, which throws if the current snapshot was taken for another user,
     * then copies a fresh read of this user's stored counts.
     */
    protected boolean createTagsSnapshotForUser(String userID) {
        if (userID == null || userID.length() <= 0) {
            throw new IllegalArgumentException("User ID cannot be undefined when creating tags snapshot.");
        }

        resetTagsSnapshotForUser(userID);

        boolean result;
        // The one-argument overload ignores the snapshot, so this always reads stored data.
        LinkedHashMap<String, Long> tagsWithUsageFrequency = getTagsForUser(userID);
        if (tagsWithUsageFrequency == null) {
            logger.error("Failed creating snapshot for tags associated with user.");
            mTagsFrequenciesSnapshot = null;
            mUserIDForSnapshot = null;

            result = false;
        } else {
            mUserIDForSnapshot = userID;
            mTagsFrequenciesSnapshot = (LinkedHashMap<String, Long>) tagsWithUsageFrequency.clone();

            result = true;
        }

        return result;
    }

    /**
     * A snapshot taken for another user cannot be cleared through this call; when no snapshot
     * exists, the call only checks its argument.
     */
    protected void resetTagsSnapshotForUser(String userID) {
        if (userID == null || userID.length() <= 0) {
            throw new IllegalArgumentException("Cannot reset tags snapshot for undefined user.");
        }

        if (mUserIDForSnapshot != null && !userID.equals(mUserIDForSnapshot)) {
            throw new IllegalArgumentException("Attempted to reset tags snapshot for different user than these were created for.");
        }

        mUserIDForSnapshot = null;
        mTagsFrequenciesSnapshot = null;
    }

    /**
     * True when a snapshot exists for any user, not only the active one.
     */
    protected boolean hasSavedTags() {
        return mUserIDForSnapshot != null;
    }
}
