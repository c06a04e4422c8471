/*
 * Unfollows a Twitter screen name for the web player. execute checks requestId and screenName,
 * checks the network and builds a TwitterUtility from the configured consumer key and secret. If
 * that utility is already authorized, the unfollow runs on an AsyncTask and the success callback
 * is sent from onPostExecute on the main thread. Unlike TwitterTweet, it never starts
 * authorization.
 */
package com.renravel.zbim.zbicommon.commands.onetouchsocial;

import android.content.Context;
import android.os.AsyncTask;

import com.renravel.zbim.zbicommon.Config;
import com.renravel.zbim.zbicommon.ZBi;
import com.renravel.zbim.zbicommon.commands.errors.GenericError;
import com.renravel.zbim.zbicommon.utilities.NetworkUtility;
import com.renravel.zbim.zbicommon.utilities.TwitterUtility;
import com.renravel.zbim.zbicommon.webplayer.command.MissingArgumentException;
import com.renravel.zbim.zbicommon.webplayer.command.interfaces.Executable;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Unfollow implements Executable {

    private static final Logger logger = LoggerFactory.getLogger(Unfollow.class);


    /** Constructor */
    public Unfollow() {
        // Default constructor
    }


    @Override
    public void execute(Map<String, Object> args, final Context context) throws MissingArgumentException{

        // Check required params exist
        final String requestId = (String) args.get("requestId");
        logger.debug("Received callback 'requestId': {}", requestId);
        // A missing requestId throws because no callback can be addressed; every later failure
        // answers through sendClientErrorCallback instead.
        if(requestId == null)
            throw new  MissingArgumentException("You must specify param: requestId");

        // Retrieve the username from the params
        String screenNameStr = (String) args.get("screenName");
        logger.debug("Received screenName: {}", screenNameStr);
        // An empty screen name is treated the same as a missing one.
        if (screenNameStr == null || screenNameStr.length() < 1) {
            ZBi.getInstance().sendClientErrorCallback(requestId, GenericError.IncorrectParams);
            return;
        }
        final String screenName = screenNameStr;

        // Make sure network connection is available
        if (!NetworkUtility.isNetworkConnectionAvailable()) {
            logger.warn("Network not available");
            ZBi.getInstance().sendClientErrorCallback(requestId, GenericError.NetworkNotAvailable);
            return;
        }

        final TwitterUtility twitter = new TwitterUtility(context, ZBi.getInstance().getConfig().getPropertyString(Config.Property.TwitterConsumerKey), ZBi.getInstance().getConfig().getPropertyString(Config.Property.TwitterConsumerSecret));

        if(twitter.isAuthorized()) {
            // The screen name is passed through execute's varargs and read as twitterId[0], which
            // keeps the network call off the main thread.
            AsyncTask<String, Void, Void> unfollowTask = new AsyncTask<String, Void, Void>() {

                @Override
                protected Void doInBackground(String... twitterId) {
                    twitter.unfollow(twitterId[0]);
                    return null;
                }

                @Override
                protected void onPostExecute(Void result) {
                    // Sent whenever doInBackground returns; nothing from unfollow is checked, so
                    // this reports that the task finished, not that the unfollow took effect.
                    ZBi.getInstance().sendClientCallback(requestId, null, null);
                }
            };
            unfollowTask.execute(screenName);

        } else {
            // Not authorized: nothing is unfollowed, so report FeatureDenied
            ZBi.getInstance().sendClientErrorCallback(requestId, GenericError.FeatureDenied);
        }
    }
}
