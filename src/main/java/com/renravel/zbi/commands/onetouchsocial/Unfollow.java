/*
 * Unfollows the Twitter account named by screenName for a web-player request. execute checks
 * requestId, then screenName, then the network, and answers each failed check with an error
 * callback. The unfollow runs in an AsyncTask only when the account is already authorized, and the
 * success callback is sent from onPostExecute once the background call returns.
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

import java.util.Map;

public class Unfollow implements Executable {
    private static final String TAG = Follow.class.getSimpleName();

    @Override
    public void execute(Map<String, Object> args, Context context) throws MissingArgumentException {
        final String requestId = (String) args.get("requestId");
        Log.d(TAG, "Recieved callback requestId: " + requestId);

        if (requestId == null) {
            throw new MissingArgumentException("You must specify param: requestId");
        }

        final String screenName = (String) args.get("screenName");
        Log.d(TAG, "Recieved screenName: " + screenName);
        // An empty screenName is rejected the same way as a missing one.
        if (screenName == null || screenName.length() < 1) {
            ZBi.getInstance().sendClientErrorCallback(requestId, GenericError.IncorrectParams);
        } else if (!NetworkUtility.isNetworkConnectionAvailable()) {
            Log.w(TAG, "Network not available");
            ZBi.getInstance().sendClientErrorCallback(requestId, GenericError.NetworkNotAvailable);
        } else {
            final TwitterUtility twitter = new TwitterUtility(context,
                    ZBi.getInstance().getConfig().getPropertyString(Config.Property.TwitterConsumerKey),
                    ZBi.getInstance().getConfig().getPropertyString(Config.Property.TwitterConsumerSecret));

            // Without authorization no auth flow is started. Nothing is unfollowed, and the request
            // is answered with FeatureDenied.
            if (!twitter.isAuthorized()) {
                ZBi.getInstance().sendClientErrorCallback(requestId, GenericError.FeatureDenied);
            } else {
                // doInBackground runs off the UI thread and receives the screen name passed to
                // execute as params[0]. onPostExecute then runs back on the UI thread.
                AsyncTask<String, Void, Void> unfollowTask = new AsyncTask<String, Void, Void>() {
                    @Override
                    protected Void doInBackground(String... params) {
                        twitter.unfollow(params[0]);
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void result) {
                        // Success is reported once unfollow returns, and its outcome is not
                        // inspected here.
                        ZBi.getInstance().sendClientCallback(requestId, null, null);
                    }
                };

                unfollowTask.execute(screenName);
            }
        }
    }
}
