/*
 * Runs Facebook requests one at a time through a process-wide singleton. queueAction appends a
 * QueuedAction and launches it at once only when no action is running; later actions wait in the
 * queue until startNextInQueue is called. Each launch checks for a requestId, moves any
 * base64Image value out of the params into a static field, and starts FacebookActivity with the
 * params, method and requestId as Intent extras. The running flag and the queue are the shared
 * state that keeps launches in order.
 */
package com.renravel.zbi.utilities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.renravel.zbi.ZBi;
import com.renravel.zbi.activities.FacebookActivity;
import com.renravel.zbi.webplayer.command.MissingArgumentException;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.NoSuchElementException;

public class FacebookUtility {
    private static final String TAG = FacebookUtility.class.getSimpleName();

    // session param constants
    public static final String LINK = "link";
    public static final String DESCRIPTION = "description";
    public static final String PICTURE = "picture";
    public static final String PHOTO_NAME = "name";
    public static final String SOURCE = "source";
    public static final String MESSAGE = "message";
    public static final String COMMENTS = "comments";
    public static final String LIKES = "likes";
    public static final String DATA = "data";
    public static final String OBJECT = "object";
    public static final String CAPTION = "caption";
    public static final String DOES_USER_LIKE = "doesUserLike";
    public static final String LIMIT = "limit";
    public static final String OFFSET = "offset";

    public static enum RequestedMethod {ACTION, COMMENT, INTERNAL_LIKE, REQUEST_DATA, REQUEST_LIKES, REQUEST_COMMENTS, SHARE, SHARE_PHOTO, REQUEST_READ_PERMISSIONS, REQUEST_PUBLISH_PERMISSIONS, HAS_LIKED}

    private static FacebookUtility instance;
    private static String base64param;

    /**
     * True from the first launch until startNextInQueue finds the queue empty or resetQueue runs;
     * while true, queueAction only enqueues.
     */
    private boolean running;
    private LinkedList<QueuedAction> queue;

    private FacebookUtility() {
        running = false;
        queue = new LinkedList<FacebookUtility.QueuedAction>();
    }

    public static synchronized FacebookUtility getInstance() {
        if (instance == null) {
            instance = new FacebookUtility();
        }
        return instance;
    }

    /**
     * If the immediate launch throws MissingArgumentException, the next queued action is started
     * before the exception is rethrown, so the caller still sees the error but the queue does not
     * stall with running stuck at true.
     */
    public void queueAction(Map<String, Object> params, Context context, RequestedMethod method) throws MissingArgumentException {
        Log.d(TAG, "queueAction");
        QueuedAction action = new QueuedAction();
        action.params = params;
        action.context = context;
        action.method = method;
        queue.add(action);
        if (!running) {
            running = true;
            try {
                queue.removeFirst().launchFacebookAction();
            } catch (MissingArgumentException e) {
                startNextInQueue();
                throw e;
            }
        }

    }

    /**
     * Malformed actions are logged and skipped by recursion until one launches or the queue
     * empties. For example, with a queue of [A without requestId, B], A throws, B launches, and
     * running stays true.
     */
    public void startNextInQueue() {
        Log.d(TAG, "startNextInQueue");
        QueuedAction temp;
        try {
            temp = queue.removeFirst();
        } catch (NoSuchElementException e) {
            Log.d(TAG, "startNextInQueue: NoSuchElementException");
            running = false;
            return;
        }
        try {
            temp.launchFacebookAction();
        } catch (MissingArgumentException e) {
            Log.w(TAG, "Error executing command " + TAG + ": RequestedAction." + temp.method + " (params: " + ZBi.Gson_Parser.toJson(temp.params) + ")", e);
            startNextInQueue();
        }
    }

    /**
     * Drops every pending action and clears running, so the next queueAction launches immediately.
     */
    public void resetQueue() {
        Log.d(TAG, "resetQueue");
        queue.clear();
        running = false;
    }

    public static String getBase64Param() {
        return base64param;
    }

    /**
     * A single static slot shared by all actions; every launch overwrites it, setting it to null
     * when the params carry no image.
     */
    public static void setBase64Param(String base64val) {
        FacebookUtility.base64param = base64val;
    }


    /**
     * The params must hold a String under "requestId" and must be a HashMap, because of the casts
     * below; otherwise a MissingArgumentException or a ClassCastException is thrown before any
     * activity starts.
     */
    public static void launchFacebookAction( Map<String, Object> params, Context context, RequestedMethod method ) throws MissingArgumentException {
        //Extract the requestID for passing along in order to return the output to the correct callback
        String requestID = (String) params.get( "requestId" );

        Log.d( TAG, "launchFacebookAction - 'requestId': " + requestID + ", method: " + method );

        if (requestID == null) {
            throw new MissingArgumentException("You must specify param: requestId");
        }
        Bundle extras = new Bundle();

        //Extract the image content and prepare it for future decoding
        if( params.containsKey("base64Image")){
            // The image is removed from the caller's map, so it travels through the static field
            // rather than through the serialized extras.
            setBase64Param((String)params.get("base64Image"));
            params.remove("base64Image");
        } else
            setBase64Param(null);

        //Generate the Extras to pass in the activity bundle
        extras.putSerializable(FacebookActivity.EXTRA_FACEBOOK_PARAMS, (HashMap<String, Object>) params );
        extras.putSerializable(FacebookActivity.EXTRA_FACEBOOK_ACTION, method);
        extras.putString(FacebookActivity.EXTRA_REQUEST_ID, requestID );

        //Launch the share activity
        Intent intent = new Intent( context, FacebookActivity.class );

        //Will not start the activity if this is not present.
        intent.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK );

        intent.putExtras( extras );
        context.startActivity( intent );
    }

    /**
     * An inner, non-static class that holds the arguments of one deferred launch until the queue
     * reaches it.
     */
    public class QueuedAction {
        public Map<String, Object> params;
        public Context context;
        public RequestedMethod method;

        public void launchFacebookAction() throws MissingArgumentException {
            FacebookUtility.launchFacebookAction(params, context, method);
        }
    }
}
