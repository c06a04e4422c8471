/*
 * Wraps twitter4j for an Android app: it signs in through an OAuth web flow, keeps the access
 * token in private shared preferences, and then posts statuses and manages follows. The
 * constructor restores a saved token into the shared static Twitter client. authorize() builds a
 * fresh client, then OAuthRequestTokenTask fetches a request token and opens TwitterActivity,
 * whose WebView shows the sign-in page and catches the callback URL. OAuthVerifyTokenTask trades
 * the verifier for an access token, saves it and reports to the static AuthListener. Each public
 * operation does nothing when no client exists, and most API errors are printed rather than
 * thrown.
 */
package com.renravel.zbi.utilities;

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
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.Toast;

import com.renravel.zbi.Config;
import com.renravel.zbi.ZBi;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Method;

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

	/**
	 * Static, so the config and preferences from the latest constructor call are the ones every
	 * instance and TwitterActivity use.
	 */
	private static Config config;
	private static SharedPreferences sharedPreferences;

	private Context context;
	private String consumerKey;
	private String consumerSecret;
	/**
	 * Static and shared with TwitterActivity, which holds no reference to a TwitterUtility object.
	 */
	private static AuthListener authListener;

	/**
	 * Shared by all instances and by TwitterActivity. authorize() replaces it, deauthorize()
	 * clears it for everyone, and the verify task reads it.
	 */
	private static Twitter twitter;
	/**
	 * Filled by OAuthRequestTokenTask and read by TwitterActivity and the verify task; it links
	 * the two halves of the OAuth flow.
	 */
	private static RequestToken requestToken;

	public TwitterUtility(Context context, String consumerKey, String consumerSecret) {
		this.context = context;
		this.consumerKey = consumerKey;
		this.consumerSecret = consumerSecret;
		
		config = ZBi.getInstance().getConfig();
		sharedPreferences = context.getSharedPreferences(config.getPropertyString(Config.Property.TwitterSharedPreferenceName), Context.MODE_PRIVATE);
		// Null unless both token and secret were saved by an earlier sign-in, so the operations
		// below do nothing until authorize() succeeds.
		twitter = this.getAuthorizedTwitter(consumerKey, consumerSecret);
	}

	public void authorize() {
		Log.d(getClass().getSimpleName(), "authorize");

		// Create twitter authentication
		ConfigurationBuilder configurationBuilder = new ConfigurationBuilder();
		configurationBuilder.setOAuthConsumerKey(consumerKey);
		configurationBuilder.setOAuthConsumerSecret(consumerSecret);
		Configuration configuration = configurationBuilder.build();
		twitter = new TwitterFactory(configuration).getInstance();
		// Runs the token request off the UI thread; the outcome is handled in onPostExecute.
		new OAuthRequestTokenTask(twitter, context).execute();
	}

	public void deauthorize() {
		Log.d(getClass().getSimpleName(), "deauthorize");

		// Removes the same two keys that getAuthorizedTwitter reads, so a later constructor call
		// finds no token and leaves the client null; commit() writes synchronously.
		final SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
		sharedPreferencesEditor.remove("oauth_token");
		sharedPreferencesEditor.remove("oauth_token_secret");
		sharedPreferencesEditor.commit();

		twitter = null;
	}

	public void tweet(String tweet) {
		Log.d(getClass().getSimpleName(), "tweet");

		if (twitter != null) {
			try {
				// Network call on the calling thread; every exception is caught and only printed.
				twitter.updateStatus(tweet);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	public void tweet(StatusUpdate statusUpdate) {
		Log.d(getClass().getSimpleName(), "tweet");
		
		if (twitter != null) {
			try {
				twitter.updateStatus(statusUpdate);
			} catch (TwitterException e) {
				e.printStackTrace();
			}
		}
	}
	
	public void tweet(String tweet, String base64image){
		Log.d(getClass().getSimpleName(), "tweet");

		if (twitter != null) {
			try {
				StatusUpdate st = new StatusUpdate(tweet);
				boolean bError = false;
				// Invalid Base64 makes decode throw IllegalArgumentException, which switches the
				// image source to temp.jpg in the app cache directory.
				try {
				    byte[] image = Base64.decode(base64image, Base64.DEFAULT);
				    ByteArrayInputStream streamImage = new ByteArrayInputStream(image);
				    st.setMedia("imagefile",streamImage);
				} catch(IllegalArgumentException e) {
					Log.d("TAG","Base64 decode error: " + e.getMessage());
					e.printStackTrace();
					bError = true;
				}
				
				if(bError) {
					File temp = new File(context.getCacheDir().getAbsolutePath() + "/temp.jpg");
					if(temp.exists()) {
						st.setMedia(temp);
					} else {
						// Lands in the outer catch, so nothing is posted when neither the Base64
						// text nor the cached file supplies an image.
						throw(new Exception("base64 decode failed and temporary file doesn't exist"));
					}
				}
				
				twitter.updateStatus(st);
			} catch (Exception e) {
				Log.d("TAG","Pic Upload error: " + e.getMessage());
				e.printStackTrace();
			}
		}
	}

	public boolean isAuthorized() {
		Log.d(getClass().getSimpleName(), "isAuthorized");

		boolean result = false;
		if (twitter != null) {
			try {
				// Any successful authenticated call shows the saved token works; a revoked token
				// and a network failure both yield false.
				twitter.getAccountSettings();
				result = true;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	public String getAuthorizedScreenName() {
		Log.d(getClass().getSimpleName(), "getAuthorizedScreenName");

		String authorizedScreenName = null;
		if (twitter != null) {
			try {
				authorizedScreenName = twitter.getScreenName();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return authorizedScreenName;
	}

	public boolean isFollowing(String screenNameA, String screenNameB) {
		Log.d(getClass().getSimpleName(), "isFollowing");

		boolean result = false;
		if (twitter != null) {
			try {
				// showFriendship(source, target), so the result is true when screenNameA follows
				// screenNameB, not the reverse.
				Relationship relationship = twitter.showFriendship(screenNameA, screenNameB);
				result = relationship.isTargetFollowedBySource();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	public User follow(String screenName) {
		Log.d(getClass().getSimpleName(), "follow");

		User result = null;
		if (twitter != null) {
			try {
				// Returns the followed user, or null when there is no client or the request fails.
				result = twitter.createFriendship(screenName);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	public void unfollow(String screenName) {
		Log.d(getClass().getSimpleName(), "unfollow");

		if (twitter != null) {
			try {
				twitter.destroyFriendship(screenName);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * The local twitter shadows the static field; the constructor assigns the result. Returns null
	 * when either key is absent, for example after deauthorize().
	 */
	private Twitter getAuthorizedTwitter(String consumerKey, String consumerSecret) {
		Log.d(getClass().getSimpleName(), "getAuthorizedTwitter");
		
		Twitter twitter = null;

		final String token = sharedPreferences.getString("oauth_token", null);
		final String secret = sharedPreferences.getString("oauth_token_secret", null);
		Log.d(getClass().getSimpleName(), "token, secret present: " + (token != null) + ", " + (secret != null));

		if (token != null && secret != null) {
			final AccessToken accessToken = new AccessToken(token, secret);
			twitter = new TwitterFactory().getInstance();
			twitter.setOAuthConsumer(consumerKey, consumerSecret);
			twitter.setOAuthAccessToken(accessToken);
		}

		return twitter;
	}

	public AuthListener getAuthListener() {
		return authListener;
	}

	/**
	 * Writes the static field, so one listener is shared by all instances and is the one
	 * TwitterActivity reports to.
	 */
	public void setAuthListener(AuthListener authListener) {
		TwitterUtility.authListener = authListener;
	}

	/**
	 * Fetches a request token in the background, then on the UI thread either opens the sign-in
	 * activity or reports failure.
	 */
	protected class OAuthRequestTokenTask extends AsyncTask<Void, RequestToken, RequestToken> {

		private Twitter twitter;
		private Context context;

		public OAuthRequestTokenTask(Twitter twitter, Context context) {
			this.twitter = twitter;
			this.context = context;
		}

		@Override
		protected RequestToken doInBackground(Void... params) {
			RequestToken result = null;

			try {
				// This callback URL is the prefix TwitterActivity watches for to catch the
				// redirect that carries the verifier.
				result = twitter.getOAuthRequestToken(config.getTwitterOAuthCallbackUrl());
			} catch (TwitterException e) {
				e.printStackTrace();
			}

			return result;
		}

		@Override
		protected void onPostExecute(RequestToken result) {
			if (result != null) {
				// Stored statically because TwitterActivity is started by Intent and reads the
				// token from the field.
				requestToken = result;

				Toast.makeText(context, "Please authorize this app!", Toast.LENGTH_LONG).show();
				Intent intent = new Intent(this.context, TwitterActivity.class);
				// Needed when context is not an Activity, such as an application context;
				// otherwise startActivity throws.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(intent);
			} else if (authListener != null) {
				authListener.onFailure();
			}
		}
	}

	/**
	 * Shows the sign-in page in a WebView from the microsite layout with its chrome bar hidden. It
	 * depends on the static client and requestToken that authorize() set up.
	 */
	public static class TwitterActivity extends Activity {

		private static final String TAG = "TwitterActivity";
		protected static final int RESUME_DELAY = 200;

		private Context context;
		private Handler handler;
		private WebView webView;

		private boolean isPaused;
		private boolean resumedFromStart;

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);

			this.context = this;
			
			this.setContentView(ResourceUtility.getLayoutByName(this, "com_renravel_zbi_microsite"));
			this.findViewById(ResourceUtility.getIdByName(this, "com_renravel_zbi_bb_chrome_layout"))
					.setVisibility(View.GONE);

			webView = (WebView) findViewById(ResourceUtility.getIdByName(this, "com_renravel_zbi_micrositeWebview"));
			webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
			webView.setWebViewClient(new WebViewClient() {
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					boolean result = false;
					// Intercepting the callback keeps the WebView from loading it; returning true
					// tells the WebView the URL was handled.
					if (url.startsWith(config.getTwitterOAuthCallbackUrl())) {

						String verifier = Uri.parse(url).getQueryParameter("oauth_verifier");
						// twitter and sharedPreferences here are TwitterUtility's static fields,
						// the same client that issued requestToken.
						OAuthVerifyTokenTask oAuthVerifyTokenTask = new OAuthVerifyTokenTask(twitter,
								sharedPreferences, verifier);

						// Each outcome is forwarded to the app listener and then closes the
						// activity.
						if (authListener != null) {
							oAuthVerifyTokenTask.setListener(new OAuthVerifyTokenTaskResultListener() {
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
						oAuthVerifyTokenTask.execute();
						result = true;
					}
					return result;
				}

				@Override
				public void onPageFinished(WebView view, String url) {
					Log.d(TAG, "onPageFinished: " + url);

					findViewById(ResourceUtility.getIdByName(context, "com_renravel_zbi_loading_layout"))
							.setVisibility(View.INVISIBLE);

					// Back is enabled only while the WebView has history, checked again after each
					// page.
					enableDisableNavigationButtons(view);
				}

				@Override
				public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
					Log.w(TAG, "onReceivedError: " + description + ":" + failingUrl);

					findViewById(ResourceUtility.getIdByName(context, "com_renravel_zbi_loading_layout"))
							.setVisibility(View.INVISIBLE);
				}
			});

			this.initializeButtons(webView);

			handler = new Handler();

			// Guards a launch that did not come through OAuthRequestTokenTask, which leaves no
			// token to show a page for.
			if (requestToken == null) {
				finish();
				return;
			}
			webView.loadUrl(requestToken.getAuthenticationURL());
		}

		protected void initializeButtons(final WebView webView) {
			Button backButton = (Button) this
					.findViewById(ResourceUtility.getIdByName(this, "com_renravel_zbi_bb_back_button"));
			backButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					// Back steps through WebView history first and leaves the activity only from
					// the first page.
					if (webView.canGoBack()) {
						webView.goBack();
					} else {
						TwitterActivity.this.finish();
					}
				}
			});

			Button closeButton = (Button) this.findViewById(ResourceUtility
					.getIdByName(this, "com_renravel_zbi_bb_close_button"));
			closeButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					TwitterActivity.this.finish();
				}
			});
		}

		protected void enableDisableNavigationButtons(final WebView view) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					findViewById(ResourceUtility.getIdByName(context, "com_renravel_zbi_bb_back_button")).setEnabled(
							view.canGoBack());
				}
			});
		}

		@Override
		public void onStart() {
			// A resume that directly follows a start is verified immediately.
			resumedFromStart = true;
			super.onStart();
		}

		/**
		 * Final, so subclasses hook onUnverifiedResume or onVerifiedResume instead.
		 */
		protected final void onResume() {
			super.onResume();
			onUnverifiedResume();
		}

		protected void onUnverifiedResume() {
			// Other resumes are verified after a delay, unless the activity
			// has been paused again in the meantime.

			isPaused = false;

			// Example: start then resume runs onVerifiedResume at once. A later resume at time t
			// followed by a pause at t+100 ms sets isPaused, so the runnable firing at t+200 skips
			// it.
			if (resumedFromStart) {
				onVerifiedResume();
				resumedFromStart = false;
			} else if (handler != null) {
				handler.postDelayed(new Runnable() {
					 public void run() {
						 if (!isPaused)
							 onVerifiedResume();
					 }
				}, RESUME_DELAY);
			}
		}

		public void onVerifiedResume() {
			// WebView.onResume and onPause are public from API 11; below that they are looked up
			// by reflection.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				webView.onResume();
			} else {
				callHiddenWebViewMethod(webView, "onResume");
			}
		}

		public void onPause() {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				webView.onPause();
			} else {
				callHiddenWebViewMethod(webView, "onPause");
			}

			// Set after the WebView is paused so that any delayed resume runnable still pending
			// will skip.
			isPaused = true;
			super.onPause();
		}

		@Override
		public void onStop() {
			isPaused = true;
			super.onStop();
		}

		/**
		 * Lookup and invoke failures are ignored, so where the method is absent the call does
		 * nothing.
		 */
		static void callHiddenWebViewMethod(WebView webview, String name) {
			try {
				final Method method = WebView.class.getMethod(name);
				method.invoke(webview);
			} catch (Exception ignored) {
			}
		}

		public interface OAuthVerifyTokenTaskResultListener {
			public void onSuccess();

			public void onFailure();

			public void onCancel();
		}

		protected class OAuthVerifyTokenTask extends AsyncTask<Void, AccessToken, AccessToken> {

			private OAuthVerifyTokenTaskResultListener listener;
			private Twitter twitter;
			private String verifier;
			private SharedPreferences sharedPreferences;

			public OAuthVerifyTokenTask(Twitter twitter, SharedPreferences sharedPreferences, String verifier) {
				this.twitter = twitter;
				this.sharedPreferences = sharedPreferences;
				this.verifier = verifier;
			}

			public void setListener(OAuthVerifyTokenTaskResultListener listener) {
				this.listener = listener;
			}

			@Override
			protected AccessToken doInBackground(Void... arg0) {
				AccessToken result = null;

				try {
					// Uses the static requestToken from the request step; the verifier must belong
					// to that token.
					result = twitter.getOAuthAccessToken(requestToken, verifier);

				} catch (TwitterException e) {
					// TwitterException maps to onFailure and any other exception to onCancel; both
					// are posted to the UI thread because doInBackground runs off it.
					if (listener != null) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								listener.onFailure();
							}
						});
					}
				} catch (Exception e) {
					if (listener != null) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								listener.onCancel();
							}
						});
					}
				}

				// Null after any exception, which onPostExecute ignores because the listener was
				// already told.
				return result;
			}

			@Override
			protected void onPostExecute(AccessToken accessToken) {
				if (accessToken != null) {
					// Saved under the keys getAuthorizedTwitter reads, so later TwitterUtility
					// instances start authorized.
					final SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
					sharedPreferencesEditor.putString("oauth_token", accessToken.getToken());
					sharedPreferencesEditor.putString("oauth_token_secret", accessToken.getTokenSecret());
					sharedPreferencesEditor.commit();

					if (listener != null) {
						listener.onSuccess();
					}
				}
			}
		}
	}

	/**
	 * Every callback is delivered on the UI thread, from onPostExecute or through runOnUiThread.
	 */
	public interface AuthListener {
		public void onSuccess();

		public void onFailure();

		public void onCancel();
	}
}
