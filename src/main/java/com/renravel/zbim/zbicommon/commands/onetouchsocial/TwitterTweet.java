/*
 * Opens a tweet composer dialog for the web player, authorizing with Twitter first when needed.
 * execute validates an optional url, checks the network and builds a TwitterUtility from the
 * configured consumer key and secret. It then calls showTweetDialog either directly or from the
 * auth listener's onSuccess. The instance is also the TextWatcher of the dialog's text field, so
 * context, tweetDialog and sharingUrl are kept in fields for onTextChanged to read. The client
 * callback reports success once the dialog is shown, not when a tweet is posted; sending happens
 * later on a background thread.
 */
package com.renravel.zbim.zbicommon.commands.onetouchsocial;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.renravel.zbim.zbicommon.Config;
import com.renravel.zbim.zbicommon.ZBi;
import com.renravel.zbim.zbicommon.commands.errors.GenericError;
import com.renravel.zbim.zbicommon.utilities.NetworkUtility;
import com.renravel.zbim.zbicommon.utilities.ParamUtility;
import com.renravel.zbim.zbicommon.utilities.ResourceUtility;
import com.renravel.zbim.zbicommon.utilities.TwitterUtility;
import com.renravel.zbim.zbicommon.webplayer.command.MissingArgumentException;
import com.renravel.zbim.zbicommon.webplayer.command.interfaces.Executable;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TwitterTweet implements Executable, TextWatcher {

    private static final Logger logger = LoggerFactory.getLogger(TwitterTweet.class);

    /**
     * Saved by execute and read by onTextChanged, which needs it to look up view ids by name.
     */
    private Context context;
    /**
     * Set by each showTweetDialog call; onTextChanged reads whichever values are current, so a
     * second dialog opened from this instance replaces those of the first.
     */
    private Dialog tweetDialog;
    /**
     * Null means no link was given, which switches onTextChanged to the 160-character rules.
     */
    private String sharingUrl;


    /** Constructor */
    public TwitterTweet() {
        // Default constructor
    }


    @Override
    public void execute(Map<String, Object> args, final Context context) throws MissingArgumentException{


        // Check required params exist
        final String requestId = (String) args.get("requestId");
        logger.debug("Received callback 'requestId': {}", requestId);
        this.context = context;
        if(requestId == null)
            throw new MissingArgumentException("You must specify param: requestId");


        // body, url and base64Image are all optional; only url is validated, and only when it is
        // present.
        final String body = (String) args.get("body");

        final String url = (String) args.get("url");

        final String base64Image = (String) args.get("base64Image");


        // If a URL was set, make sure it's valid
        if(url != null) {
            if(!ParamUtility.isValidUrl(url)){
                ZBi.getInstance().sendClientErrorCallback(requestId, GenericError.IncorrectParams);
                return;
            }
        }

        // Make sure network connection is available
        if (!NetworkUtility.isNetworkConnectionAvailable()) {
            logger.warn("Network not available");
            ZBi.getInstance().sendClientErrorCallback(requestId, GenericError.NetworkNotAvailable);
            return;
        }


        final TwitterUtility twitter = new TwitterUtility(context, ZBi.getInstance().getConfig().getPropertyString(Config.Property.TwitterConsumerKey), ZBi.getInstance().getConfig().getPropertyString(Config.Property.TwitterConsumerSecret));

        // When not authorized, both the dialog and the success callback wait for onSuccess;
        // failure and cancel each end with an error callback and no dialog.
        if(!twitter.isAuthorized()) {
            // Authorize first, then show the tweet dialog
            twitter.setAuthListener(new TwitterUtility.AuthListener() {

                @Override
                public void onSuccess() {
                    showTweetDialog(twitter, body, url, base64Image, context);
                    ZBi.getInstance().sendClientCallback(requestId, null, null);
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
            twitter.authorize();

        } else {
            showTweetDialog(twitter, body, url, base64Image, context);
            ZBi.getInstance().sendClientCallback(requestId, null, null);
        }
    }

    private void showTweetDialog(final TwitterUtility twitter, String msg, String sharingUrl, final String base64image, final Context context) {

        tweetDialog = new Dialog (context);
        tweetDialog.setContentView(ResourceUtility.getLayoutByName(context, "com_renravel_zbi_twitter_tweet_dialog"));
        tweetDialog.setTitle("Tweet");

        final EditText tweetMessage = (EditText) tweetDialog.findViewById(ResourceUtility.getIdByName(context,"com_renravel_zbi_tweet_text"));
        // The starting text is body and url joined by one space, or whichever of them is non-null;
        // with both null the field starts empty.
        StringBuilder messageBuilder = new StringBuilder();
        if (msg != null) {
            messageBuilder.append(msg);
            if (sharingUrl != null) {
                messageBuilder.append(" ").append(sharingUrl);
            }
        } else if (sharingUrl != null) {
            messageBuilder.append(sharingUrl);
        }
        tweetMessage.setText(messageBuilder.toString());
        tweetMessage.addTextChangedListener(this);
        this.sharingUrl = sharingUrl;

        TextView tweetMessageCounter = (TextView) tweetDialog.findViewById(ResourceUtility.getIdByName(context,"com_renravel_zbi_tweet_text_counter"));
        // This first count uses only the body: with a link the counter shows body length plus 20,
        // so a 5-character body with any url shows 25.
        int msgLength = 0;
        if (msg != null) msgLength = msg.length();

        if (sharingUrl != null) {
            tweetMessageCounter.setText(String.valueOf(msgLength + 20));
        } else {
            tweetMessageCounter.setText(String.valueOf(msgLength));
        }

        Button sendButton = (Button) tweetDialog.findViewById(ResourceUtility.getIdByName(context, "com_renravel_zbi_tweet_send"));
        // With a link the limit is 140 body characters, otherwise 160. Yellow starts 21 below the
        // limit (above 119 or above 139) and red is anything above it; send is disabled only when
        // over. For example, a 130-character body with a link is above 119, so it shows yellow and
        // send stays enabled.
        int lengthLimit = (sharingUrl != null) ? 140 : 160;
        sendButton.setEnabled(msgLength <= lengthLimit);
        if (msgLength > lengthLimit) {
            tweetMessageCounter.setTextColor(Color.RED);
        } else if (msgLength > lengthLimit - 21) {
            tweetMessageCounter.setTextColor(Color.YELLOW);
        } else {
            tweetMessageCounter.setTextColor(Color.WHITE);
        }
        sendButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The tweet is sent on a new thread, with or without the image, and the text is
                // read when that thread runs; the dialog closes and the confirmation toast shows
                // at once, without waiting for the result.
                Thread thr = new Thread(new Runnable() {

                    public void run()
                    {
                        if(base64image == null)
                            twitter.tweet(tweetMessage.getText().toString());
                        else
                            twitter.tweet(tweetMessage.getText().toString(), base64image);
                    }
                });
                thr.start();
                tweetDialog.dismiss();
                Toast.makeText(context, context.getResources().getString(ResourceUtility.getStringByName(context, "com_renravel_zbi_tweet_sent_conf_msg")), Toast.LENGTH_SHORT).show();
            }

        });

        Button cancelBtn = (Button) tweetDialog.findViewById(ResourceUtility.getIdByName(context,"com_renravel_zbi_tweet_cancel"));
        cancelBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                tweetDialog.dismiss();
            }
        });

        tweetDialog.show();
    }


    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

        // Views are looked up by name again on every change, using the context and dialog stored
        // in the fields.
        EditText tweetMessage = (EditText)tweetDialog.findViewById(ResourceUtility.getIdByName(context,"com_renravel_zbi_tweet_text"));
        String tweet = tweetMessage.getText().toString();
        // Without a link the whole text counts. For example, 145 characters shows 145 in yellow
        // with send enabled, and 161 shows red and disables send.
        if (sharingUrl == null) {
            if (tweet.length() > 160) {
                tweetDialog.findViewById(ResourceUtility.getIdByName(context, "com_renravel_zbi_tweet_send")).setEnabled(false);
            } else {
                tweetDialog.findViewById(ResourceUtility.getIdByName(context, "com_renravel_zbi_tweet_send")).setEnabled(true);
            }

            TextView tweetMessageCounter = (TextView) tweetDialog.findViewById(ResourceUtility.getIdByName(context,"com_renravel_zbi_tweet_text_counter"));
            tweetMessageCounter.setText(String.valueOf(tweet.length()));
            if (tweet.length() > 160) {
                tweetMessageCounter.setTextColor(Color.RED);
            } else if (tweet.length() > 139) {
                tweetMessageCounter.setTextColor(Color.YELLOW);
            } else {
                tweetMessageCounter.setTextColor(Color.WHITE);
            }
        } else {
            // With a link, its length is subtracted from the whole text, so the url counts as a
            // fixed 20 on the counter. For example, 'Hello ' plus a 23-character url is 29 long,
            // giving msgLength 6 and a counter of 26. msgLength can drop below zero if the user
            // deletes part of the url.
            int msgLength = tweet.length() - sharingUrl.length();
            if (msgLength > 140) {
                tweetDialog.findViewById(ResourceUtility.getIdByName(context, "com_renravel_zbi_tweet_send")).setEnabled(false);
            } else {
                tweetDialog.findViewById(ResourceUtility.getIdByName(context, "com_renravel_zbi_tweet_send")).setEnabled(true);
            }

            TextView tweetMessageCounter = (TextView) tweetDialog.findViewById(ResourceUtility.getIdByName(context,"com_renravel_zbi_tweet_text_counter"));
            tweetMessageCounter.setText(String.valueOf(msgLength + 20));
            if (msgLength > 140) {
                tweetMessageCounter.setTextColor(Color.RED);
            } else if (msgLength > 119) {
                tweetMessageCounter.setTextColor(Color.YELLOW);
            } else {
                tweetMessageCounter.setTextColor(Color.WHITE);
            }

        }

    }

    @Override
    public void afterTextChanged(Editable s) {
    }
}
