/*
 * Runs requested actions one at a time through a single shared queue. queueAction appends an
 * action, and if nothing is running it sets running and launches the oldest action at once; while
 * running stays true, later actions only wait. Whoever finishes an action must call
 * startNextInQueue, which launches the next action or clears running when the queue is empty.
 * resetQueue drops pending actions and clears the flag. An action that throws
 * MissingArgumentException is skipped and the next one is started.
 */
package com.renravel.zbim.zbicommon.utilities;

import android.content.Context;

import com.renravel.zbim.zbicommon.ZBi;
import com.renravel.zbim.zbicommon.webplayer.command.MissingArgumentException;

import java.util.LinkedList;
import java.util.Map;
import java.util.NoSuchElementException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FacebookUtility
{
    public static final String DATA = "data";
    public static final String LIMIT = "limit";
    public static final String SOURCE = "source";
    public static final String LINK = "link";
    public static final String PHOTO_NAME = "name";
    public static final String MESSAGE = "message";
    public static final String CAPTION = "caption";
    public static final String DESCRIPTION = "description";
    public static final String LIKES = "likes";
    public static final String DOES_USER_LIKE = "doesUserLike";
    public static final String COMMENTS = "comments";
    public static final String PICTURE = "picture";
    public static final String OFFSET = "offset";
    public static final String OBJECT = "object";

    private static final Logger logger = LoggerFactory.getLogger(FacebookUtility.class);
    /**
     * Created lazily by getInstance; the constructor is private, so all callers share one queue
     * and one running flag.
     */
    private static FacebookUtility instance;
    private static String base64param;
    /**
     * True from the moment an action is launched until startNextInQueue finds the queue empty or
     * resetQueue runs. queueAction launches only while it is false.
     */
    private boolean running = false;
    private LinkedList<QueuedAction> queue;

    public static synchronized FacebookUtility getInstance()
    {
        if (instance == null)
        {
            instance = new FacebookUtility();
        }
        return instance;
    }

    private FacebookUtility()
    {
        queue = new LinkedList<QueuedAction>();
    }

    public void queueAction(final Map<String, Object> request, final Context context,
            final RequestedMethod requestedAction) throws MissingArgumentException
    {
        logger.debug("queueAction");
        final QueuedAction qa = new QueuedAction();
        qa.params = request;
        qa.context = context;
        qa.method = requestedAction;
        queue.add(qa);
        // While idle the queue has been emptied by startNextInQueue or resetQueue, so removeFirst
        // takes the action just added.
        if (!running)
        {
            running = true;
            try
            {
                queue.removeFirst().launchFacebookAction();
            } catch (final MissingArgumentException mae)
            {
                // When the first action lacks an argument, the next one is started before the
                // exception reaches the caller, so the queue does not stall with running left
                // true.
                startNextInQueue();
                throw mae;
            }
        }
    }

    /**
     * Called after an action finishes. It walks down the queue: each action that throws
     * MissingArgumentException is logged and skipped by a recursive call.
     */
    public void startNextInQueue()
    {
        logger.debug("startNextInQueue");
        final QueuedAction temp;
        try
        {
            // An empty queue ends the run. running goes false, so the next queueAction launches at
            // once.
            temp = queue.removeFirst();
        } catch (final NoSuchElementException nse)
        {
            logger.debug("startNextInQueue: NoSuchElementException");
            running = false;
            return;
        }

        try
        {
            temp.launchFacebookAction();
        }

        catch (final MissingArgumentException mae)
        {
            logger.warn("Error executing command. RequestedAction: {}. Params: {}. Error: {}", temp.method, ZBi.Gson_Parser.toJson(temp.params), mae);
            startNextInQueue();
        }
    }

    public void resetQueue()
    {
        logger.debug("resetQueue");
        queue.clear();
        running = false;
    }

    public static String getBase64Param()
    {
        return base64param;
    }

    public static void setBase64Param(final String base64val)
    {
        base64param = base64val;
    }

    public static void launchFacebookAction(final Map<String, Object> request,
            final Context context, final RequestedMethod requestedAction) throws MissingArgumentException

    {
    }

    public enum RequestedMethod
    {
        ACTION,
        COMMENT,
        INTERNAL_LIKE,
        REQUEST_DATA,
        REQUEST_LIKES,
        REQUEST_COMMENTS,
        SHARE,
        SHARE_PHOTO,
        REQUEST_READ_PERMISSIONS,
        REQUEST_PUBLISH_PERMISSIONS,
        HAS_LIKED,
    }

    /**
     * One pending request: its parameters, context and requested method, passed as they are to the
     * static launch method.
     */
    public class QueuedAction
    {
        public Map<String, Object> params;
        public Context context;
        public RequestedMethod method;

        public void launchFacebookAction() throws MissingArgumentException
        {
            FacebookUtility.launchFacebookAction(params, context, method);
        }
    }

}
