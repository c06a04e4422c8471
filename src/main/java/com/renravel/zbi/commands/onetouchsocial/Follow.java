/*
 * Makes the authorized Twitter user follow a given screen name for a web-player command. After
 * validating requestId and screenName and checking the network, it builds a TwitterUtility from
 * configured consumer credentials. If the user is not yet authorized, it registers an AuthListener
 * and starts authorization, following only after onSuccess; otherwise it follows straight away on
 * an AsyncTask. In both paths the success callback carries no payload, while authorization failure
 * and cancellation map to Unknown and UserAborted error callbacks.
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

/**
 * Follows given screen name
 */
public class Follow implements Executable {
    private static final String TAG = Follow.class.getSimpleName();

    @Override
    public void execute(Map<String, Object> args, Context context) throws MissingArgumentException {
        final String requestId = (String) args.get("requestId");
        Log.d(TAG, "Recieved callback requestId: " + requestId);
        if (requestId == null) {
            throw new MissingArgumentException("You must specify param: requestId");
        }

        // This is final so the AuthListener and AsyncTask below can capture it.
        final String screenName = (String) args.get("screenName");
        Log.d(TAG, "Recieved screenName: " + screenName);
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

        // A new instance is built per command from the consumer key and secret in the app config,
        // and both branches below share it.
        final TwitterUtility twitter = new TwitterUtility(context,
            ZBi.getInstance().getConfig().getPropertyString(Config.Property.TwitterConsumerKey),
            ZBi.getInstance().getConfig().getPropertyString(Config.Property.TwitterConsumerSecret));

        // In this branch the callback is sent from onSuccess, and an error callback from onFailure
        // or onCancel.
        if (!twitter.isAuthorized()) {
            // Authorize first, then follow once authorization succeeds
            twitter.setAuthListener(new TwitterUtility.AuthListener() {
                // Following needs the network, so it is pushed onto an AsyncTask; in this path the
                // success callback is sent from doInBackground, on the background thread.
                @Override
                public void onSuccess() {
                    new AsyncTask<String, String, Void>() {
                        @Override
                        protected Void doInBackground(String... arg0) {
                            twitter.follow(screenName);
                            ZBi.getInstance().sendClientCallback(requestId, null, null);
                            return null;
                        }
                    }.execute();
                }

                @Override
                public void onFailure() {
                    ZBi.getInstance().sendClientErrorCallback(requestId, GenericError.Unknown);
                }

                @Override
                public void onCancel() {
                    ZBi.getInstance().sendClientErrorCallback(requestId, GenericError.UserAborted);
                }
            });
            // The listener is registered first, so the follow step runs only once this
            // authorization succeeds.
            twitter.authorize();
        } else {
            // The user is already authorized, so the follow happens at once; params[0] is the
            // screenName passed to execute.
            AsyncTask<String, Void, Void> followTask = new AsyncTask<String, Void, Void>() {
                @Override
                protected Void doInBackground(String... params) {
                    twitter.follow(params[0]);
                    return null;
                }

                @Override
                protected void onPostExecute(Void result) {
                    // This runs on the main thread after follow returns, and the callback has no
                    // data and no message.
                    ZBi.getInstance().sendClientCallback(requestId, null, null);
                }
            };
            followTask.execute(screenName);
        }
    }
}
