/*
 * Handles a tweet request from the web player. It checks the request, makes sure the Twitter
 * account is authorized, then opens a dialog where the user edits and sends the tweet. execute
 * validates the params and either reports an error or calls showTweetDialog, directly or from the
 * auth listener once authorization succeeds. showTweetDialog stores the sharing URL and the dialog
 * in fields, and onTextChanged reads them on every edit to update the counter and send button, so
 * the dialog must be built before any text change arrives. Sending runs on a separate thread and
 * its outcome is not reported to the caller.
 */
package com.renravel.zbi.commands.onetouchsocial;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.renravel.zbi.Config;
import com.renravel.zbi.ZBi;
import com.renravel.zbi.commands.errors.GenericError;
import com.renravel.zbi.utilities.NetworkUtility;
import com.renravel.zbi.utilities.ParamUtility;
import com.renravel.zbi.utilities.ResourceUtility;
import com.renravel.zbi.utilities.TwitterUtility;
import com.renravel.zbi.webplayer.command.MissingArgumentException;
import com.renravel.zbi.webplayer.command.interfaces.Executable;

import java.util.Map;

public class TwitterTweet implements Executable, TextWatcher {
    private static final String TAG = TwitterTweet.class.getSimpleName();

    /**
     * URL passed to showTweetDialog. onTextChanged subtracts its length from the text, and a null
     * value selects the 160-character rule instead of the 140 one.
     */
    private String sharingUrl;
    /**
     * Built by showTweetDialog. onTextChanged looks up views through it on each call, so it must
     * be set before the watcher can fire.
     */
    private Dialog tweetDialog;
    /**
     * Kept from execute so onTextChanged can resolve view ids by name.
     */
    private Context context;

    @Override
    public void execute(Map<String, Object> params, Context context) throws MissingArgumentException {
        // requestId is checked before anything else so that every callback below has an id to
        // answer; a missing id throws instead of calling back.
        final String requestId = (String) params.get("requestId");
        Log.d(TAG, "Recieved callback requestId: " + requestId);
        this.context = context;

        if (requestId == null) {
            throw new MissingArgumentException("You must specify param: requestId");
        }

        final String body = (String) params.get("body");
        final String url = (String) params.get("url");
        final String base64Image = (String) params.get("base64Image");

        // The url is optional, but when given it must pass validation; otherwise IncorrectParams
        // is sent and no network or auth step happens.
        if (url != null && !ParamUtility.isValidUrl(url)) {
            ZBi.getInstance().sendClientErrorCallback(requestId, GenericError.IncorrectParams);
        } else if (!NetworkUtility.isNetworkConnectionAvailable()) {
            Log.w(TAG, "Network not available");
            ZBi.getInstance().sendClientErrorCallback(requestId, GenericError.NetworkNotAvailable);
        } else {
            final TwitterUtility twitter = new TwitterUtility(context,
                    ZBi.getInstance().getConfig().getPropertyString(Config.Property.TwitterConsumerKey),
                    ZBi.getInstance().getConfig().getPropertyString(Config.Property.TwitterConsumerSecret));

            // When not yet authorized, the dialog and the success callback wait for the auth
            // listener. Failure and cancel each answer the request with their own error, and no
            // dialog is shown.
            if (!twitter.isAuthorized()) {
                twitter.setAuthListener(new TwitterUtility.AuthListener() {
                    @Override
                    public void onSuccess() {
                        showTweetDialog(twitter, body, url, base64Image, context);
                        // The success callback goes out as soon as the dialog is shown, before the
                        // user sends or cancels, so it does not say whether a tweet was posted.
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
    }

    private void showTweetDialog(final TwitterUtility twitter, final String msg, final String sharingUrl, final String base64image, final Context context) {
        this.sharingUrl = sharingUrl;
        tweetDialog = new Dialog(context);
        tweetDialog.setContentView(ResourceUtility.getLayoutByName(context, "com_renravel_zbi_twitter_tweet_dialog"));
        tweetDialog.setTitle("Tweet");

        // Where our tweet is created
        final EditText tweetMessage = (EditText) tweetDialog.findViewById(ResourceUtility.getIdByName(context, "com_renravel_zbi_tweet_text"));
        // Prefill is the message and URL joined by one space, only the message, only the URL, or
        // empty when both are null.
        StringBuilder builder = new StringBuilder();
        if (msg != null) {
            builder.append(msg);
            if (sharingUrl != null) {
                builder.append(" ");
                builder.append(sharingUrl);
            }

        } else if (sharingUrl != null) {
            builder.append(sharingUrl);
        }
        tweetMessage.setText(builder.toString());
        // Registers this object so onTextChanged recomputes the counter after every edit.
        tweetMessage.addTextChangedListener(this);

        // Character counter
        TextView tweetMessageCounter = (TextView) tweetDialog.findViewById(ResourceUtility.getIdByName(context, "com_renravel_zbi_tweet_text_counter"));
        // The initial counter counts only the message and adds a flat 20 for a URL instead of its
        // real length, so a 100-character message with a URL shows 120.
        int msgLength = msg != null ? msg.length() : 0;

        if (sharingUrl != null) {
            tweetMessageCounter.setText(String.valueOf(msgLength+20));
        } else {
            tweetMessageCounter.setText(String.valueOf(msgLength));
        }

        // Send button
        Button sendButton = (Button) tweetDialog.findViewById(ResourceUtility.getIdByName(context, "com_renravel_zbi_tweet_send"));
        // With a URL the message may be 140 characters, without one 160, and yellow starts above
        // limit minus 21. For example, with a URL a 125-character message shows 145 in yellow with
        // send enabled, while 141 characters turns it red and disables send.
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
                // The tweet call runs on its own thread, off the UI thread. The dialog closes and
                // the toast shows right after the thread starts, without waiting for the tweet's
                // result.
                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // base64image selects the text-only or the image overload of tweet.
                        if (base64image == null) {
                            twitter.tweet(tweetMessage.getText().toString());
                        } else {
                            twitter.tweet(tweetMessage.getText().toString(), base64image);
                        }
                    }
                });
                thread.start();

                tweetDialog.dismiss();

                String tweet_sent_conf_message = context.getResources().getString(ResourceUtility.getStringByName(context, "com_renravel_zbi_tweet_sent_conf_msg"));
                Toast.makeText(context, tweet_sent_conf_message, Toast.LENGTH_SHORT).show();
            }
        });

        // the cancel button
        Button cancelBtn = (Button) tweetDialog.findViewById(ResourceUtility.getIdByName(context, "com_renravel_zbi_tweet_cancel"));
        // Cancel only dismisses the dialog, because the request was already answered when the
        // dialog opened.
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tweetDialog.dismiss();
            }
        });

        tweetDialog.show();
    }

    /**
     * Only onTextChanged does any work; this and afterTextChanged are required by TextWatcher and
     * left empty.
     */
    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
    }

    /**
     * Recomputes the counter and the send button from the whole current text, and looks the views
     * up by name on each call. Without a URL the counter is the full length: yellow above 139, red
     * with send disabled above 160. With a URL the counter is the text length minus the URL's real
     * length, plus 20. For example, 130 characters holding a 30-character URL gives 100, which is
     * shown as 120 in white.
     */
    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        final EditText tweetMessage = (EditText) tweetDialog.findViewById(ResourceUtility.getIdByName(context, "com_renravel_zbi_tweet_text"));
        String tweet = tweetMessage.getText().toString();

        if (sharingUrl == null) {
            if (tweet.length() > 160) {
                tweetDialog.findViewById(ResourceUtility.getIdByName(context, "com_renravel_zbi_tweet_send")).setEnabled(false);
            } else {
                tweetDialog.findViewById(ResourceUtility.getIdByName(context, "com_renravel_zbi_tweet_send")).setEnabled(true);
            }

            TextView tweetMessageCounter = (TextView) tweetDialog.findViewById(ResourceUtility.getIdByName(context, "com_renravel_zbi_tweet_text_counter"));

            tweetMessageCounter.setText(String.valueOf(tweet.length()));
            if (tweet.length() > 160) {
                tweetMessageCounter.setTextColor(Color.RED);
            } else if (tweet.length() > 139) {
                tweetMessageCounter.setTextColor(Color.YELLOW);
            } else {
                tweetMessageCounter.setTextColor(Color.WHITE);
            }
        } else {
            int messageLength = tweet.length() - sharingUrl.length();
            if (messageLength > 140) {
                tweetDialog.findViewById(ResourceUtility.getIdByName(context, "com_renravel_zbi_tweet_send")).setEnabled(false);
            } else {
                tweetDialog.findViewById(ResourceUtility.getIdByName(context, "com_renravel_zbi_tweet_send")).setEnabled(true);
            }

            TextView tweetMessageCounter = (TextView) tweetDialog.findViewById(ResourceUtility.getIdByName(context, "com_renravel_zbi_tweet_text_counter"));

            tweetMessageCounter.setText(String.valueOf(messageLength + 20));
            if (messageLength > 140) {
                tweetMessageCounter.setTextColor(Color.RED);
            } else if (messageLength > 119) {
                tweetMessageCounter.setTextColor(Color.YELLOW);
            } else {
                tweetMessageCounter.setTextColor(Color.WHITE);
            }
        }
    }

    @Override
    public void afterTextChanged(Editable editable) {
    }
}
