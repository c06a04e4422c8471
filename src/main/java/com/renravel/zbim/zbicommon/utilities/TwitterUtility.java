/*
 * Connects the app to a Twitter account through twitter4j and wraps posting, following and account
 * checks on the connected client. The constructor rebuilds a client from an access token saved in
 * private SharedPreferences. Without a saved token, authorize() fetches a request token in the
 * background, keeps it in a static field, and opens TwitterActivity. That activity's WebView loads
 * the sign-in page and catches the redirect to the configured callback URL, and its verifier is
 * exchanged for an access token that is saved to the same preferences and reported to the
 * AuthListener. The client, preferences, config, request token and listener are static, so all
 * instances and the activity share them, and each constructor call overwrites the client, config
 * and preferences.
 */
package com.renravel.zbim.zbicommon.utilities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Base64;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.Toast;

import com.renravel.zbim.zbicommon.Config;
import com.renravel.zbim.zbicommon.ZBi;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Method;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import twitter4j.Relationship;
import twitter4j.StatusUpdate;
import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.User;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;
import twitter4j.conf.Configuration;
import twitter4j.conf.ConfigurationBuilder;

public class TwitterUtility {
    private static final Logger logger = LoggerFactory.getLogger(TwitterUtility.class);

    /**
     * Static, which lets the static nested TwitterActivity, created by the system without a
     * reference to this object, reach the same preferences, client, token and listener.
     */
    private static SharedPreferences sharedPreferences;
    /**
     * Set only when a request-token fetch succeeds. TwitterActivity closes at once while it is
     * null, and it is used both for the sign-in URL and for the access-token exchange.
     */
    private static RequestToken requestToken;
    /**
     * A null client means not signed in: every API wrapper below then does nothing and returns its
     * default result (false, null or nothing).
     */
    private static Twitter twitter;
    private static Config config;
    /**
     * Static, so setAuthListener on any instance replaces the listener for all of them.
     */
    private static AuthListener authListener;
    private String consumerKey, consumerSecret;
    private Context context;

    public interface  AuthListener {
        void onSuccess();
        void onFailure();
        void onCancel();
    }

    /**
     * Needs ZBi's config to be ready. It reads the saved tokens immediately, so twitter stays null
     * until an authorization has completed and its tokens were committed.
     */
    public TwitterUtility(Context context, String consumerKey, String consumerSecret) {
        this.context = context;
        this.consumerKey = consumerKey;
        this.consumerSecret = consumerSecret;

        config = ZBi.getInstance().getConfig();
        sharedPreferences = context.getSharedPreferences(config.getPropertyString(Config.Property.TwitterSharedPreferenceName), Context.MODE_PRIVATE);
        twitter = getAuthorizedTwitter(consumerKey, consumerSecret);
    }

    /**
     * Builds a client carrying only the consumer keys, replacing any authorized one, then starts
     * the request-token task. The outcome arrives later through authListener, not from this call.
     */
    public void authorize() {
        logger.debug("authorize");
        ConfigurationBuilder builder = new ConfigurationBuilder();
        builder.setOAuthConsumerKey(consumerKey);
        builder.setOAuthConsumerSecret(consumerSecret);

        Configuration configuration = builder.build();
        twitter = new TwitterFactory(configuration).getInstance();

        new OAuthRequestTokenTask(twitter, context).execute();
    }

    /**
     * Removes both saved token keys and drops the client, so later calls do nothing until a new
     * authorization. commit() writes synchronously, so a constructor called right after finds no
     * token.
     */
    public void deauthorize() {
        logger.debug("deauthorize");
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.remove("oauth_token");
        editor.remove("oauth_token_secret");
        editor.commit();
        twitter = null;
    }

    /**
     * Any exception, including a network or API error, is printed and swallowed, so the caller
     * gets no sign of failure.
     */
    public void tweet(String message) {
        logger.debug("tweet");
        if(twitter != null) {
            try {
                twitter.updateStatus(message);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    
    /**
     * Only TwitterException is caught here, so other runtime exceptions reach the caller.
     */
    public void tweet(StatusUpdate status)
    {
    	logger.debug("tweet");
        if(twitter != null) {
            try {
                twitter.updateStatus(status);
            } catch (TwitterException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Attaches an image given as Base64 text. If decoding fails it falls back to temp.jpg in the
     * app cache directory, and if that file is missing nothing is posted.
     */
    public void tweet(String text, String image) {
        logger.debug("tweet");
        if(twitter != null) {
            try {
                StatusUpdate status = new StatusUpdate(text);
                byte[] btImage;
                boolean bError = false;
                try {
                    // Malformed Base64 throws IllegalArgumentException, which only sets bError so
                    // the file fallback can run.
                    btImage = Base64.decode(image, Base64.DEFAULT);
                    ByteArrayInputStream streamImage = new ByteArrayInputStream(btImage);
                    // The stream is held in memory, so nothing needs closing.
                    status.setMedia("imagefile", streamImage);
                } catch (IllegalArgumentException e) {
                    logger.error("Base64 decode error: {}", e.getMessage());
                    e.printStackTrace();
                    bError = true;
                }

                if (bError) {
                    // Try using temporary image instead
                    String imageCacheDirectory = context.getCacheDir().getAbsolutePath();
                    File f = new File(imageCacheDirectory + "/temp.jpg");

                    if (f.exists()) {
                        status.setMedia(f);
                    } else {
                        // Thrown to reach the outer catch, which logs it and skips the post.
                        throw new Exception("base64 decode failed and temporary file doesn't exist");
                    }
                }

                // The upload runs synchronously on the calling thread, like every other API
                // wrapper here.
                twitter.updateStatus(status);
            } catch (Exception e) {
                logger.error("Pic Upload error: {}", e.getMessage());
                e.printStackTrace();
            }
        }
    }

    /**
     * Makes a live call for the account settings and returns true only when it completes. A
     * revoked token, no network or any other error all give false.
     */
    public boolean isAuthorized() {
        logger.debug("isAuthorized");
        boolean bAuthorized = false;
        if(twitter != null) {
            try {
                twitter.getAccountSettings();
                bAuthorized = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return bAuthorized;
    }

    /**
     * Returns null when there is no client or the lookup fails.
     */
    public String getAuthorizedScreenName() {
        logger.debug("getAuthorizedScreenName");

        String sScreenName = null;
        if(twitter != null) {
            try {
                sScreenName = twitter.getScreenName();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return sScreenName;
    }

    /**
     * Asks for the relationship from the first user to the second, and returns true only when the
     * first follows the second. Any error also gives false, so it can't be told apart from not
     * following.
     */
    public boolean isFollowing(String sFollowerScreenName, String sFollowingScreenName) {
        logger.debug("isFollowing");

        boolean bFollowing = false;

        if(twitter != null) {
            try {
                Relationship relationship = twitter.showFriendship(sFollowerScreenName, sFollowingScreenName);
                bFollowing = relationship.isTargetFollowedBySource();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return bFollowing;
    }

    /**
     * Returns the followed user, or null when there is no client or the call fails.
     */
    public User follow(String screenName) {
        logger.debug("follow");

        User result = null;
        if(twitter != null) {
            try {
                result = twitter.createFriendship(screenName);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Errors are printed and ignored, so the caller can't tell whether the unfollow happened.
     */
    public void unfollow(String screenName) {
        logger.debug("unfollow");

        if(twitter != null) {
            try {
                twitter.destroyFriendship(screenName);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Shows the sign-in page for the static request token and turns the callback redirect into a
     * token exchange. The activity finishes after the exchange only when an AuthListener was set
     * when the redirect arrived.
     */
    public static class TwitterActivity extends Activity {
        private static final String TAG = TwitterActivity.class.getSimpleName();

        /**
         * Milliseconds to wait before resuming the WebView on a resume that did not follow
         * onStart.
         */
        protected static final int RESUME_DELAY = 200;

        private WebView webView;
        private Context context;
        /**
         * Read by the delayed resume task, so a pause or stop during the delay cancels it.
         */
        private boolean isPaused;
        private Handler handler;
        /**
         * True from onStart until the next resume, which is then handled at once.
         */
        private boolean resumedFromStart;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            context = this;

            setContentView(ResourceUtility.getLayoutByName(this, "com_renravel_zbi_microsite"));

            View chrome = findViewById(ResourceUtility.getIdByName(this, "com_renravel_zbi_bb_chrome_layout"));
            chrome.setVisibility(View.GONE);

            webView = (WebView) findViewById(ResourceUtility.getIdByName(this, "com_renravel_zbi_micrositeWebview"));
            webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    boolean bReturn = false;
                    // Only the callback URL is intercepted: the WebView never loads it, and its
                    // oauth_verifier query value starts the exchange. Any other URL returns false
                    // and loads normally.
                    if (url.startsWith(config.getTwitterOAuthCallbackUrl())) {
                        Uri uri = Uri.parse(url);
                        String oAuthVerifier = uri.getQueryParameter("oauth_verifier");

                        // Uses the shared client from authorize(), which already holds the
                        // consumer keys, and the shared preferences, where the access token will
                        // be stored.
                        OAuthVerifyTokenTask verifyTokenTask = new OAuthVerifyTokenTask(twitter, sharedPreferences, oAuthVerifier);
                        if(authListener != null) {
                            verifyTokenTask.setListener(new OAuthVerifyTokenTaskResultListener() {
                                @Override
                                public void onSuccess() {
                                    authListener.onSuccess();
                                    finish();
                                }

                                @Override
                                public void onFailure() {
                                    authListener.onFailure();
                                    finish();
                                }

                                @Override
                                public void onCancel() {
                                    authListener.onCancel();
                                    finish();
                                }
                            });
                        }
                        verifyTokenTask.execute();
                        bReturn = true;
                    }
                    return bReturn;
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    logger.debug("onPageFinished: {}", url);
                    // Hides the loading overlay once any page finishes, then updates the back
                    // button for the new history.
                    findViewById(ResourceUtility.getIdByName(context, "com_renravel_zbi_loading_layout")).setVisibility(View.INVISIBLE);
                    enableDisableNavigationButtons(view);
                }

                @Override
                public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                    logger.warn("onReceivedError: {}. Failing URL: {}", description, failingUrl);
                    // An error also hides the overlay.
                    findViewById(ResourceUtility.getIdByName(context, "com_renravel_zbi_loading_layout")).setVisibility(View.INVISIBLE);
                }
            });

            initializeButtons(webView);

            handler = new Handler();
            // With no request token there is nothing to sign in to, so the activity closes before
            // loading anything.
            if (requestToken == null) {
                finish();
                return;
            }
            // Loads the sign-in page for the request token that OAuthRequestTokenTask stored.
            webView.loadUrl(requestToken.getAuthenticationURL());
        }

        protected void initializeButtons(final WebView webView) {
            Button backButton = (Button) findViewById(ResourceUtility.getIdByName(this, "com_renravel_zbi_bb_back_button"));
            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Back walks the WebView history first and closes only at its start. Closing
                    // this way, or with the close button, reports nothing to the AuthListener.
                    if (webView.canGoBack()) {
                        webView.goBack();
                    } else {
                        finish();
                    }
                }
            });

            Button closeButton = (Button) findViewById(ResourceUtility.getIdByName(this, "com_renravel_zbi_bb_close_button"));
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        }

        protected void enableDisableNavigationButtons(final WebView view) {
            // Posts to the UI thread before touching the button and reading the WebView's history.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    final Button backButton = (Button) findViewById(ResourceUtility.getIdByName(context, "com_renravel_zbi_bb_back_button"));

                    backButton.setEnabled(view.canGoBack());
                }
            });
        }

        @Override
        public void onStart() {
            // Marks this start so the resume that follows is handled immediately, not delayed.
            resumedFromStart = true;
            super.onStart();
        }

        @Override
        final protected void onResume() {
            super.onResume();
            onUnverifiedResume();
        }

        /**
         * A resume right after onStart resumes the WebView at once. Any other resume waits
         * RESUME_DELAY ms and is dropped if onPause or onStop set isPaused first. Example: resume,
         * then pause 100 ms later, so the 200 ms task sees isPaused and skips.
         */
        protected void onUnverifiedResume() {
            isPaused = false;
            if (resumedFromStart) {
                onVerifiedResume();
                resumedFromStart = false;
            } else if (handler != null) {
                Runnable r = new Runnable() {
                    @Override
                    public void run() {
                        if (!isPaused) {
                            onVerifiedResume();
                        }
                    }
                };
                handler.postDelayed(r, RESUME_DELAY);
            }
        }

        @SuppressLint("NewApi")
        public void onVerifiedResume() {
            // WebView.onResume and onPause are public API from level 11. Older versions reach them
            // by reflection.
            if (Build.VERSION.SDK_INT >= 11) {
                webView.onResume();
            } else {
                callHiddenWebViewMethod(webView, "onResume");
            }
        }

        @SuppressLint("NewApi")
        public void onPause() {
            if (Build.VERSION.SDK_INT >= 11) {
                webView.onPause();
            } else {
                callHiddenWebViewMethod(webView, "onPause");
            }
            // Set after pausing the WebView so that any pending delayed resume is skipped.
            isPaused = true;
            super.onPause();
        }

        @Override
        public void onStop() {
            // A stop also cancels a pending delayed resume.
            isPaused = true;
            super.onStop();
        }

        public interface OAuthVerifyTokenTaskResultListener {
            public void onSuccess();
            public void onFailure();
            public void onCancel();
        }

        /**
         * Looks up a public no-argument method by name and calls it. Any failure, including a
         * missing method, is ignored.
         */
        static void callHiddenWebViewMethod(WebView webview, String name) {
            try {
                Method method = WebView.class.getMethod(name);
                method.invoke(webview);
            } catch (Exception ignored) {
            }
        }

        /**
         * Trades the request token and verifier for an access token off the UI thread, then stores
         * it and reports on the UI thread.
         */
        protected class OAuthVerifyTokenTask extends AsyncTask<Void, AccessToken, AccessToken> {
            private Twitter twitter;
            private SharedPreferences sharedPreferences;
            private String verifier;
            private OAuthVerifyTokenTaskResultListener listener;
            /**
             * Left null when the call returns normally. If it returns null without throwing, no
             * listener method is called.
             */
            private Exception error;

            public OAuthVerifyTokenTask(Twitter twitter, SharedPreferences sharedPreferences, String verifier) {
                this.twitter = twitter;
                this.sharedPreferences = sharedPreferences;
                this.verifier = verifier;
            }

            public void setListener(OAuthVerifyTokenTaskResultListener listener) {
                this.listener = listener;
            }

            @Override
            protected AccessToken doInBackground(Void... voids) {
                AccessToken accessToken = null;
                try {
                    // A TwitterException maps to onFailure and any other exception to onCancel.
                    // Both are reported from onPostExecute on the UI thread.
                    accessToken = twitter.getOAuthAccessToken(requestToken, verifier);
                } catch (TwitterException e) {
                    error = e;
                } catch (Exception e) {
                    error = e;
                }
                return accessToken;
            }

            @Override
            protected void onPostExecute(AccessToken accessToken) {
                // onSuccess fires after the token is written, so a listener can read it from the
                // prefs right away.
                if (accessToken != null) {
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putString("oauth_token", accessToken.getToken());
                    editor.putString("oauth_token_secret", accessToken.getTokenSecret());
                    // These are the same keys that the constructor reads and deauthorize removes.
                    editor.commit();
                    if (listener != null) {
                        listener.onSuccess();
                    }
                } else if (listener != null) {
                    if (error instanceof TwitterException) {
                        listener.onFailure();
                    } else if (error != null) {
                        listener.onCancel();
                    }
                }
            }
        }
    }

    /**
     * Inner, non-static class. It fetches a request token bound to the configured callback URL in
     * the background, and on success stores it in the static field and starts TwitterActivity.
     */
    protected class OAuthRequestTokenTask extends AsyncTask<Void, RequestToken, RequestToken> {
        private Twitter twitter;
        private Context context;

        public OAuthRequestTokenTask(Twitter twitter, Context context) {
            this.twitter = twitter;
            this.context = context;
        }

        @Override
        protected RequestToken doInBackground(Void... voids) {
            RequestToken requestToken = null;
            try {
                requestToken = twitter.getOAuthRequestToken(config.getTwitterOAuthCallbackUrl());
            } catch (TwitterException e) {
                e.printStackTrace();
            }
            // On failure null is returned and onPostExecute reports it to the AuthListener.
            return requestToken;
        }

        @Override
        protected void onPostExecute(RequestToken result) {
            if(result != null) {
                // Stored before the activity starts, because TwitterActivity reads it in onCreate.
                requestToken = result;

                Toast.makeText(context, "Please authorize this app!", Toast.LENGTH_LONG).show();
                // NEW_TASK lets the activity start from a non-Activity context such as the
                // application context.
                this.context.startActivity(new Intent(context, TwitterActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            } else if (authListener != null) {
                authListener.onFailure();
            }
        }
    }

    /**
     * Both saved values must be present, or null is returned, which the wrappers treat as not
     * signed in. Example: a token saved without its secret gives null.
     */
    private Twitter getAuthorizedTwitter(String consumerKey, String consumerSecret) {
        logger.debug("getAuthorizedTwitter");

        Twitter authorizedTwitter = null;
        String oAuthAccessToken = sharedPreferences.getString("oauth_token", null);
        String oAuthAccessTokenSecret = sharedPreferences.getString("oauth_token_secret", null);

        // Logs only whether each value exists, never the values themselves.
        logger.debug("token present: {}, secret present: {}", oAuthAccessToken != null, oAuthAccessTokenSecret != null);

        if(oAuthAccessToken != null && oAuthAccessTokenSecret != null) {
            AccessToken token = new AccessToken(oAuthAccessToken, oAuthAccessTokenSecret);
            // Built with twitter4j's default configuration, then the consumer keys and the access
            // token are set on the instance.
            authorizedTwitter = new TwitterFactory().getInstance();
            authorizedTwitter.setOAuthConsumer(consumerKey, consumerSecret);
            authorizedTwitter.setOAuthAccessToken(token);
        }

        return authorizedTwitter;
    }

    public AuthListener getAuthListener() {
        return authListener;
    }

    /**
     * Writes the static field, so the listener applies to every instance. The activity reads it
     * when a callback fires.
     */
    public void setAuthListener(AuthListener authListener) {
        TwitterUtility.authListener = authListener;
    }
}
