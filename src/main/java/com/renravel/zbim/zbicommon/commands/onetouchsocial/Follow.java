/*
 * Makes the signed-in Twitter account follow a given screen name and replies under requestId with
 * no payload. It runs the same requestId, screenName and connectivity checks as the lookup
 * command, then builds a TwitterUtility from the configured consumer key and secret. If the
 * account is not yet authorized, it registers an AuthListener, starts authorize() and runs the
 * follow only from onSuccess. Otherwise it runs the follow straight away in an AsyncTask.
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

/**
 * Follows a specified user for the authenticated user.
 */
public class Follow implements Executable {

    private static final Logger logger = LoggerFactory.getLogger(Follow.class);

    @Override
    public void execute(Map<String, Object> args, Context context) throws MissingArgumentException {
        final String requestId = (String) args.get("requestId");
        logger.debug("Received callback 'requestId': {}", requestId);
        if (requestId == null) {
            throw new MissingArgumentException("You must specify param: requestId");
        }
        
        // Declared final because the authorization-path task reads it directly from the enclosing
        // scope, not through task parameters.
        final String screenName = (String) args.get("screenName");
		logger.debug("Received screenName: {}", screenName);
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
                // isAuthorized picks the path: false defers the follow until authorization
                // succeeds, and true follows at once.
                if(!twitter.isAuthorized()) {

                    // The listener is set before authorize() is called so that the outcome of that
                    // attempt reaches these callbacks.
                    twitter.setAuthListener(new TwitterUtility.AuthListener() {
                        @Override
                        public void onSuccess() {
                            AsyncTask<String, String, Void> followTask = new AsyncTask<String, String, Void>() {
                                @Override
                                protected Void doInBackground(String... arg0) {
                                    twitter.follow(screenName);
                                    // On this path the success reply is sent from doInBackground,
                                    // on the worker thread, right after follow returns. The
                                    // authorized path below sends it from onPostExecute instead.
                                    ZBi.getInstance().sendClientCallback(requestId, null, null);
                                    return null;
                                }

                            };
                            followTask.execute();
                        }

                        // Failed or cancelled authorization answers Unknown or UserAborted.
                        @Override
                        public void onFailure() {
                            ZBi.getInstance().sendClientErrorCallback(requestId, GenericError.Unknown);
                        }

                        @Override
                        public void onCancel() {
                            ZBi.getInstance().sendClientErrorCallback(requestId, GenericError.UserAborted);
                        }
                    });
                    twitter.authorize();

                } else {
                    AsyncTask<String, Void, Void> followTask = new AsyncTask<String, Void, Void>() {
                        @Override
                        protected Void doInBackground(String... params) {
                            // params[0] is the screenName handed to execute below.
                            twitter.follow(params[0]);
                            return null;
                        }

                        // Runs on the main thread after doInBackground. Both paths send a null
                        // payload and a null message, so the reply looks the same whichever path
                        // ran.
                        protected void onPostExecute(Void result){
                            ZBi.getInstance().sendClientCallback(requestId, null, null);
                        }
                    };
                    followTask.execute(screenName);
                }
            }
        }
    }
}
