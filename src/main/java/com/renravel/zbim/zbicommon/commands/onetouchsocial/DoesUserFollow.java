/*
 * Answers whether the signed-in Twitter account follows a given screen name. execute checks
 * requestId, then screenName, then connectivity, and answers IncorrectParams or
 * NetworkNotAvailable for the last two. Otherwise it builds a TwitterUtility from the consumer key
 * and secret held in config and runs the lookup in an AsyncTask. The background step queries the
 * relationship, and onPostExecute sends the boolean back under requestId.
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

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Determines whether the authenticated user is following a specified user.
 */
public class DoesUserFollow implements Executable {

    private static final Logger logger = LoggerFactory.getLogger(DoesUserFollow.class);

    @Override
    public void execute(Map<String, Object> args, Context context) throws MissingArgumentException {
        final String requestId = (String) args.get("requestId");
        logger.debug("Received callback 'requestId': {}", requestId);
        if (requestId == null) {
            throw new MissingArgumentException("You must specify param: requestId");
        }
        
        String screenName = (String) args.get("screenName");
		logger.debug("Received screenName: {}", screenName);
        // Both null and the empty string count as missing, because length() < 1 holds only for "".
        if(screenName == null || screenName.length() < 1){
        	ZBi.getInstance().sendClientErrorCallback(requestId, GenericError.IncorrectParams);
		}else{
            if(!NetworkUtility.isNetworkConnectionAvailable()){
                logger.warn("Network not available");

                ZBi.getInstance().sendClientErrorCallback(requestId, GenericError.NetworkNotAvailable);
            } else {
                final TwitterUtility twitter = new TwitterUtility(context,
                        ZBi.getInstance().getConfig().getPropertyString(Config.Property.TwitterConsumerKey),
                        ZBi.getInstance().getConfig().getPropertyString(Config.Property.TwitterConsumerSecret));

                AsyncTask<String, String, Boolean> isFollowingTask = new AsyncTask<String, String, Boolean>() {
                    @Override
                    protected Boolean doInBackground(String... params) {
                        // params[0] is the screenName handed to execute below. The source account
                        // is whatever getAuthorizedScreenName returns, since no authorization step
                        // runs in this command.
                        Boolean following = twitter.isFollowing(twitter.getAuthorizedScreenName(), params[0]);
                        return following;
                    }

                    // Its signature matches AsyncTask.onPostExecute(Boolean), so it overrides it
                    // even without @Override and runs on the main thread. A true result is sent as
                    // a map with isFollowing set to true.
                    protected void onPostExecute(Boolean following){
                        Map<String, Object> result = new HashMap<String, Object>();
                        result.put("isFollowing", following);
                        String resultJSON = ZBi.Gson_Parser.toJson(result);
                        ZBi.getInstance().sendClientCallback(requestId, resultJSON, "Result of follow status check");
                    }
                };
                isFollowingTask.execute(screenName);
            }
        }
    }
}
