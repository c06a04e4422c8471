/*
 * Answers whether the authorized Twitter user follows a given screen name. execute checks
 * requestId and screenName, then network availability, then builds a TwitterUtility from the
 * configured consumer key and secret and starts an AsyncTask. The task looks up the authorized
 * screen name and the follow status in the background and sends the boolean back to the client,
 * keyed by the same requestId.
 */
package com.renravel.zbi.commands.onetouchsocial;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.renravel.zbi.Config;
import com.renravel.zbi.ZBi;
import com.renravel.zbi.commands.errors.GenericError;
import com.renravel.zbi.utilities.NetworkUtility;
import com.renravel.zbi.utilities.TwitterUtility;
import com.renravel.zbi.webplayer.command.MissingArgumentException;
import com.renravel.zbi.webplayer.command.interfaces.Executable;

import java.util.HashMap;
import java.util.Map;

/**
 * Checks whether the authorized user follows given screen name
 */
public class DoesUserFollow implements Executable {
    private static final String TAG = DoesUserFollow.class.getSimpleName();

    @Override
    public void execute(Map<String, Object> args, Context context) throws MissingArgumentException {
        final String requestId = (String) args.get("requestId");
        Log.d(TAG, "Recieved callback requestId: " + requestId);
        // Without a requestId there is nothing to address a callback to, so the caller gets an
        // exception instead.
        if (requestId == null) {
            throw new MissingArgumentException("You must specify param: requestId");
        }

        String screenName = (String) args.get("screenName");
        Log.d(TAG, "Recieved screenName: " + screenName);
        // The length() < 1 test rejects the empty string as well as null, and either one gets an
        // IncorrectParams callback.
        if(screenName == null || screenName.length() < 1) {
            ZBi.getInstance().sendClientErrorCallback(requestId, GenericError.IncorrectParams);
            return;
        }

        // First check if network is available
        if (!NetworkUtility.isNetworkConnectionAvailable()) {
            Log.w(TAG, "Network not available");
            ZBi.getInstance().sendClientErrorCallback(requestId, GenericError.NetworkNotAvailable);
            return;
        }

        final TwitterUtility twitter = new TwitterUtility(context,
            ZBi.getInstance().getConfig().getPropertyString(Config.Property.TwitterConsumerKey),
            ZBi.getInstance().getConfig().getPropertyString(Config.Property.TwitterConsumerSecret));

        AsyncTask<String, String, Boolean> isFollowingTask = new AsyncTask<String, String, Boolean>() {
            @Override
            protected Boolean doInBackground(String... params) {
                // Both Twitter calls run here, off the main thread; params[0] is the screenName
                // passed to execute below.
                return twitter.isFollowing(twitter.getAuthorizedScreenName(), params[0]);
            }

            @Override
            protected void onPostExecute(Boolean result) {
                Map<String, Object> resultMap = new HashMap<>();
                resultMap.put("isFollowing", result);

                // This runs back on the main thread; for a followed account the payload is the
                // JSON {"isFollowing":true}.
                ZBi.getInstance().sendClientCallback(requestId, ZBi.Gson_Parser.toJson(resultMap), "Result of follow status check");
            }
        };
        isFollowingTask.execute(screenName);
    }
}
