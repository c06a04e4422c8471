/*
 * Lets an Android activity sign in to Twitter through OAuth and then tweet, retweet, follow,
 * favorite and query those states, with results reported through listener interfaces. Most public
 * methods first call TwitterUtility.isAuthorized(). When that is true they run the action, with
 * network work on a new Thread and results posted back through runOnUiThread. When it is false
 * they register AuthListeners and call authorize(), which fetches a request token in an AsyncTask
 * and opens TwitterActivity to show the sign-in page in a WebView. When that page redirects to the
 * callback URL, the verifier is exchanged for an access token saved in SharedPreferences, and each
 * registered AuthListener hears success, failure or cancel; in the default listeners that starts
 * the waiting action. The client, request token, listener list and preferences are static in
 * TwitterUtility, so every helper shares them and each new TwitterUtility replaces them.
 */
package com.renravel.corelib;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.Spanned;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import twitter4j.PagableResponseList;
import twitter4j.ResponseList;
import twitter4j.Status;
import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.User;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;
import twitter4j.conf.Configuration;
import twitter4j.conf.ConfigurationBuilder;

/**
 * Helper class for authorizing and tweeting to Twitter.  A default UI is provided.
 *
 */
public class TwitterHelper  {

  private final static String TAG = "TwitterHelper";

  /**
   * Serves as the Context for resources, toasts and dialogs and as the target of runOnUiThread, so
   * every listener callback this class posts runs on this activity's main thread.
   */
  Activity mActivity;
  /**
   * Built once in the constructor; building it also resets TwitterUtility's static client and
   * static listener list, which affects any other helper instance still in use.
   */
  TwitterUtility mTwitterUtility;
  ResourceUtility mResUtil;
  boolean mIsAuthorized;
  long mLastAuthCheckTime = 0;
  
  /**
   * Result callback for single actions. data carries an action-specific value, such as the screen
   * name from getAuthorizedScreenName or the id of an existing retweet after a duplicate retweet;
   * it is null otherwise.
   */
  public static interface SuccessFailureListener {
    public void onSuccess(Object data);
    public void onFailure(String message, Object data);
  }

  /**
   * Receives the outcome of the OAuth flow. TwitterActivity and OAuthRequestTokenTask call each
   * listener in TwitterUtility's list in insertion order. The default listeners built below use
   * onSuccess to start the action that was waiting for authorization.
   */
  public static interface AuthListener {
    public void onSuccess();
    public void onFailure();
    public void onCancel();
  }

  /**
   * Called by VerifyCredentialsTask: onFailure for a TwitterException or a null user, onCancel for
   * any other exception, and onSuccess with the verified user.
   */
  public static interface VerifyCredentialsListener {
    public void onSuccess(User user);
    public void onFailure();
    public void onCancel();
  }
  
  /**
   * Receives the capped lists built by getFollowing (screen names) and getFavorites (status ids),
   * or a failure message.
   */
  public static interface ListResultListener<T> {
    public void onSuccess(List<T> list);
    public void onFailure(String message);
  }
  
  /**
   * Reads ConsumerKey and ConsumerSecret from the "Twitter" map of ConfigManager and builds the
   * TwitterUtility, which restores any access token saved by an earlier authorization.
   */
  public TwitterHelper(final Activity activity) {
    mActivity = activity;

    HashMap<?,?> config = ConfigManager.getInstance().hashmapForKey("Twitter");
    String key = (String) config.get("ConsumerKey");
    String secret = (String) config.get("ConsumerSecret");

    mTwitterUtility = new TwitterUtility(mActivity, key, secret);
    mResUtil = new ResourceUtility(mActivity);
  }
  
  /**
   * Synchronous and local: the listener runs on the calling thread, with null data on success and
   * the twitter_unauthorized string on failure. No network call is made.
   */
  public void isAuthorized(final SuccessFailureListener listener) {
    boolean authorized = mTwitterUtility.isAuthorized();
    if (authorized) {
      listener.onSuccess(null);
    } else {
      listener.onFailure(getStringByName(mActivity,"twitter_unauthorized"), null);
    }
  }
  
  /**
   * An already authorized caller gets onSuccess at once, on the calling thread. Otherwise
   * authListener replaces every listener registered before, so only it hears about this
   * authorization.
   */
  public void authorize(final AuthListener authListener) {
    boolean authorized = mTwitterUtility.isAuthorized();
    if (authorized) {
      authListener.onSuccess();
    } else {
      mTwitterUtility.setAuthListener(authListener);
      mTwitterUtility.authorize();
    }
  }
  
  /**
   * Clears the stored token pair and the client only when authorized, but onSuccess is called in
   * both cases, so it also reports success when there was nothing to clear.
   */
  public void deauthorize(final AuthListener authListener) {
	if (mTwitterUtility.isAuthorized()) {
      mTwitterUtility.deauthorize();
	}
    authListener.onSuccess();
  }
  
  /**
   * The screen-name lookup is a network call, so it runs on a new thread. A null name (no client,
   * or an exception caught inside TwitterUtility) becomes onFailure with a null message; otherwise
   * onSuccess receives the name as data.
   */
  public void getAuthorizedScreenName(final SuccessFailureListener listener) {
    if (! mTwitterUtility.isAuthorized()) {
      Log.w(TAG, "getAuthorizedScreenName: not authorized");
      listener.onFailure("Not authorized", null);
      return;
    }
    
    Thread thread = new Thread(new Runnable() {
      @Override
      public void run() {
        final String screenName = mTwitterUtility.getAuthorizedScreenName();
        notifyOnUIThread(screenName != null, null, screenName, listener);
      }
    });
    thread.start();
  }
  
  /**
   * Shows the compose dialog at once when authorized. Otherwise a given authListener replaces the
   * listener list and, with includeDefaultListener true, the default tweet listener is appended
   * after it so the dialog opens once sign-in succeeds; with it false only authListener hears the
   * result and no dialog opens. With a null authListener the default listener is used alone. No
   * result listener is passed on, so the dialog reports with toasts from getTweetListener.
   */
  public void tweet(final String text, final String sharingUrl, final boolean appendUrl,
      final AuthListener authListener, boolean includeDefaultListener) {

    isAuthorized(new SuccessFailureListener() {

      @Override
      public void onSuccess(Object data) {
        Log.d(TAG, "Twitter is authorized");
        showTweetDialog(text, sharingUrl, appendUrl, null);
      }

      @Override
      public void onFailure(String message, Object data) {
        Log.d(TAG, "Twitter is unauthorized");

        if (authListener != null) {
          mTwitterUtility.setAuthListener(authListener);
          if (includeDefaultListener) {
            mTwitterUtility.addAuthListener(
                getDefaultTweetAuthListener(text, sharingUrl, appendUrl, null)
            );
          }
        } else {
          mTwitterUtility.setAuthListener(
              getDefaultTweetAuthListener(text, sharingUrl, appendUrl, null)
          );
        }
        mTwitterUtility.authorize();
      }

    });
  }
  
  /**
   * Same flow as the overload above, except that the result listener reaches showTweetDialog
   * directly or through the default auth listener, so the send result and a press of cancel go to
   * it instead of to toasts.
   */
  public void tweet(final String text, final String sharingUrl, final boolean appendUrl,
      final AuthListener authListener, boolean includeDefaultListener,
      final SuccessFailureListener listener) {

    isAuthorized(new SuccessFailureListener() {
    
      @Override
      public void onSuccess(Object data) {
        Log.d(TAG, "Twitter is authorized");
        showTweetDialog(text, sharingUrl, appendUrl, listener);
      }
    
      @Override
      public void onFailure(String message, Object data) {
        Log.d(TAG, "Twitter is unauthorized");

        if (authListener != null) {
          mTwitterUtility.setAuthListener(authListener);
          if (includeDefaultListener) {
            mTwitterUtility.addAuthListener(
                getDefaultTweetAuthListener(text, sharingUrl, appendUrl, listener)
            );
          }
        } else {
          mTwitterUtility.setAuthListener(
              getDefaultTweetAuthListener(text, sharingUrl, appendUrl, listener)
          );
        }
        mTwitterUtility.authorize();
      }
    
    });
  }
  
  /**
   * Unauthorized callers always get the default tweet listener alone, so after a successful
   * sign-in the dialog opens with listener as its result target.
   */
  public void tweet(final String text, final String sharingUrl, final boolean appendUrl,
      final SuccessFailureListener listener) {

    isAuthorized(new SuccessFailureListener() {
      
      @Override
      public void onSuccess(Object data) {
        Log.d(TAG, "Twitter is authorized");
        showTweetDialog(text, sharingUrl, appendUrl, listener);
      }
      
      @Override
      public void onFailure(String message, Object data) {
        Log.d(TAG, "Twitter is unauthorized");
        mTwitterUtility.setAuthListener(
            getDefaultTweetAuthListener(text, sharingUrl, appendUrl, listener)
        );
        mTwitterUtility.authorize();
      }
      
    });
  }
  
  /**
   * Opens the compose dialog prefilled with "@" and the screen name; no sharing URL is passed, so
   * the counter and length checks use the plain limits.
   */
  public void reply(String screenName, final AuthListener listener, final boolean includeDefaultListener) {
    tweet("@" + screenName, null, false, listener, includeDefaultListener);
  }

  public void reply(String screenName, SuccessFailureListener listener) {
    tweet("@" + screenName, null, false, listener);
  }
  
  public void reply(final String screenName, final AuthListener authListener,
      final boolean includeDefaultListener, final SuccessFailureListener listener) {
    tweet("@" + screenName, null, false, authListener, includeDefaultListener, listener);
  }
  
  public void retweet(final String screenName, final Spanned text,
      final AuthListener authListener, final boolean includeDefaultListener) {
    tweet("RT @" + screenName + " " + text, null, false, authListener, includeDefaultListener);
  }
  
  public void retweet(final String screenName, final Spanned text,
      final SuccessFailureListener listener) {
    tweet("RT @" + screenName + " " + text, null, false, listener);
  }

  /**
   * Runs the whole decision on a new thread, so authListener.onSuccess and the default listener's
   * onSuccess run there rather than on the UI thread. unretweet, follow, unfollow, favorite and
   * unfavorite follow the same pattern: when unauthorized, listeners are registered (set replaces,
   * add appends) and OAuth starts; when authorized, authListener is told of success and the action
   * runs only if authListener is null or includeDefaultListener is true.
   */
  public void retweet(final long id, final AuthListener authListener, 
      final boolean includeDefaultListener, final SuccessFailureListener listener) {

    Thread thread = new Thread(new Runnable() {
      @Override
      public void run() {
        SuccessFailureListener finalListener;

        // A null listener becomes a no-op listener, so the default auth listener never reaches its
        // toast fallback on this path and the outcome is silent.
        if (listener != null) {
          finalListener = listener;
        } else {
          finalListener = new SuccessFailureListener() {
            @Override public void onSuccess(Object data) { /* Noop */ }
            @Override public void onFailure(String message, Object data) { /* Noop */ }
          };
        }

        if (! mTwitterUtility.isAuthorized()) {
          if (authListener != null) {
            mTwitterUtility.setAuthListener(authListener);
            if (includeDefaultListener) {
              mTwitterUtility.addAuthListener(
                  getDefaultRetweetAuthListener(id, finalListener)
              );
            }
          } else {
            mTwitterUtility.setAuthListener(
                getDefaultRetweetAuthListener(id, finalListener)
            );
          }
          mTwitterUtility.authorize();
        } else {
          // With a non-null authListener and includeDefaultListener false, only the caller's
          // listener is notified and no retweet is sent.
          if (authListener != null) {
            authListener.onSuccess();
            if (includeDefaultListener) {
              getDefaultRetweetAuthListener(id, finalListener).onSuccess();
            }
          } else {
            getDefaultRetweetAuthListener(id, finalListener).onSuccess();
          }
        }
      }
    });
    thread.start();
  }
  
  /**
   * Same flow as retweet(long, ...) with the unretweet default listener; the id reaches
   * unretweetInternal, which deletes the status with that id.
   */
  public void unretweet(final long id, final AuthListener authListener,
      final boolean includeDefaultListener, final SuccessFailureListener listener) {

    Thread thread = new Thread(new Runnable() {
      @Override
      public void run() {
        SuccessFailureListener finalListener;

        if (listener != null) {
          finalListener = listener;
        } else {
          finalListener = new SuccessFailureListener() {
            @Override public void onSuccess(Object data) { /* Noop */ }
            @Override public void onFailure(String message, Object data) { /* Noop */ }
          };
        }
    
        if (! mTwitterUtility.isAuthorized()) {
          if (authListener != null) {
            mTwitterUtility.setAuthListener(authListener);
            if (includeDefaultListener) {
              mTwitterUtility.addAuthListener(
                  getDefaultUnretweetAuthListener(id, finalListener)
              );
            }
          } else {
            mTwitterUtility.setAuthListener(
                getDefaultUnretweetAuthListener(id, finalListener)
            );
          }
          mTwitterUtility.authorize();
        } else {
          if (authListener != null) {
            authListener.onSuccess();
            if (includeDefaultListener) {
              getDefaultUnretweetAuthListener(id, finalListener).onSuccess();
            }
          } else {
            getDefaultUnretweetAuthListener(id, finalListener).onSuccess();
          }
        }
      }
    });
    thread.start();
  }
  
  /**
   * Same flow as retweet(long, ...) keyed by screen name; success is judged by a friendship lookup
   * made after the follow request.
   */
  public void follow(final String screenName, final AuthListener authListener,
      final boolean includeDefaultListener, final SuccessFailureListener listener) {

    Thread thread = new Thread(new Runnable() {
      @Override
      public void run() {
        SuccessFailureListener finalListener;
        
        if (listener != null) {
          finalListener = listener;
        } else {
          finalListener = new SuccessFailureListener() {
            @Override public void onSuccess(Object data) { /* Noop */ }
            @Override public void onFailure(String message, Object data) { /* Noop */ }
          };
        }
  
        if (! mTwitterUtility.isAuthorized()) {
          if (authListener != null) {
            mTwitterUtility.setAuthListener(authListener);
            if (includeDefaultListener) {
              mTwitterUtility.addAuthListener(
                  getDefaultFollowAuthListener(screenName, finalListener)
              );
            }
          } else {
            mTwitterUtility.setAuthListener(
                getDefaultFollowAuthListener(screenName, finalListener)
            );
          }
          mTwitterUtility.authorize();
        } else {
          if (authListener != null) {
            authListener.onSuccess();
            if (includeDefaultListener) {
              getDefaultFollowAuthListener(screenName, finalListener).onSuccess();
            }
          } else {
            getDefaultFollowAuthListener(screenName, finalListener).onSuccess();
          }
        }
      }
    });
    thread.start();
  }
  
  /**
   * Same flow as follow, with success judged by the friendship lookup returning false after the
   * unfollow request.
   */
  public void unfollow(final String screenName, final AuthListener authListener,
      final boolean includeDefaultListener, final SuccessFailureListener listener) {

    Thread thread = new Thread(new Runnable() {
      @Override
      public void run() {
        SuccessFailureListener finalListener;

        if (listener != null) {
          finalListener = listener;
        } else {
          finalListener = new SuccessFailureListener() {
            @Override public void onSuccess(Object data) { /* Noop */ }
            @Override public void onFailure(String message, Object data) { /* Noop */ }
          };
        }

        if (! mTwitterUtility.isAuthorized()) {
          if (authListener != null) {
            mTwitterUtility.setAuthListener(authListener);
            if (includeDefaultListener) {
              mTwitterUtility.addAuthListener(
                  getDefaultUnfollowAuthListener(screenName, finalListener)
              );
            }
          } else {
            mTwitterUtility.setAuthListener(
                getDefaultUnfollowAuthListener(screenName, finalListener)
            );
          }
          mTwitterUtility.authorize();
        } else {
          if (authListener != null) {
            authListener.onSuccess();
            if (includeDefaultListener) {
              getDefaultUnfollowAuthListener(screenName, finalListener).onSuccess();
            }
          } else {
            getDefaultUnfollowAuthListener(screenName, finalListener).onSuccess();
          }
        }
      }
    });
    thread.start();
  }
  
  /**
   * The query listener is built on the calling thread before the worker starts. When unauthorized,
   * forceAuthorization true starts OAuth so the check runs after sign-in; false reports
   * twitter_unauthorized through notifyListener, which skips a null listener. When authorized, the
   * listener's onSuccess starts a further thread for the lookup.
   */
  public void isFollowing(final String screenName, final boolean forceAuthorization,
      final SuccessFailureListener listener) {
    
    final AuthListener authListener = getDefaultIsFollowingAuthListener(screenName, listener);

    Thread thread = new Thread(new Runnable() {
      @Override
      public void run() {
      
        if (! mTwitterUtility.isAuthorized()) {
          if (forceAuthorization) {
            mTwitterUtility.setAuthListener(authListener);
            mTwitterUtility.authorize();
          } else {
            notifyListener(false, getStringByName(mActivity,"twitter_unauthorized"), listener);
          }
        } else {
          authListener.onSuccess();
        }
      }
    });
    thread.start();
  }
  
  /**
   * Same shape as isFollowing but returns a list; the unauthorized, non-forced case uses the list
   * overload of notifyListener and passes a null list.
   */
  public void getFollowing(final boolean forceAuthorization, final int maxFollowing,
      final ListResultListener<String> listener) {

    final AuthListener authListener = this.getDefaultGetFollowingAuthListener(maxFollowing, listener);
    Thread thread = new Thread(new Runnable() {
      @Override
      public void run() {

        if (! mTwitterUtility.isAuthorized()) {
          if (forceAuthorization) {
            mTwitterUtility.setAuthListener(authListener);
            mTwitterUtility.authorize();
          } else {
            notifyListener(false, getStringByName(mActivity,"twitter_unauthorized"), null, listener);
          }
        } else {
          authListener.onSuccess();
        }
      }
    });
    thread.start();
  }
  
  /**
   * Same flow as retweet(long, ...) with the favorite default listener; success requires the
   * returned status to report itself favorited.
   */
  public void favorite(final long id, final AuthListener authListener,
      final boolean includeDefaultListener, final SuccessFailureListener listener) {

    Thread thread = new Thread(new Runnable() {
      @Override
      public void run() {
        SuccessFailureListener finalListener;

        if (listener != null) {
          finalListener = listener;
        } else {
          finalListener = new SuccessFailureListener() {
            @Override public void onSuccess(Object data) { /* Noop */ }
            @Override public void onFailure(String message, Object data) { /* Noop */ }
          };
        }

        if (! mTwitterUtility.isAuthorized()) {
          if (authListener != null) {
            mTwitterUtility.setAuthListener(authListener);
            if (includeDefaultListener) {
              mTwitterUtility.addAuthListener(
                  getDefaultFavoriteAuthListener(id, finalListener)
              );
            }
          } else {
            mTwitterUtility.setAuthListener(
                getDefaultFavoriteAuthListener(id, finalListener)
            );
          }
          mTwitterUtility.authorize();
        } else {
          if (authListener != null) {
            authListener.onSuccess();
            if (includeDefaultListener) {
              getDefaultFavoriteAuthListener(id, finalListener).onSuccess();
            }
          } else {
            getDefaultFavoriteAuthListener(id, finalListener).onSuccess();
          }
        }
      }
    });
    thread.start();
  }
  
  /**
   * Same flow as favorite, with success requiring the returned status to report itself no longer
   * favorited.
   */
  public void unfavorite(final long id, final AuthListener authListener,
      final boolean includeDefaultListener, final SuccessFailureListener listener) {

    Thread thread = new Thread(new Runnable() {
      @Override
      public void run() {
        SuccessFailureListener finalListener;

        if (listener != null) {
          finalListener = listener;
        } else {
          finalListener = new SuccessFailureListener() {
            @Override public void onSuccess(Object data) { /* Noop */ }
            @Override public void onFailure(String message, Object data) { /* Noop */ }
          };
        }

        if (! mTwitterUtility.isAuthorized()) {
          if (authListener != null) {
            mTwitterUtility.setAuthListener(authListener);
            if (includeDefaultListener) {
              mTwitterUtility.addAuthListener(
                  getDefaultUnfavoriteAuthListener(id, finalListener)
              );
            }
          } else {
            mTwitterUtility.setAuthListener(
                getDefaultUnfavoriteAuthListener(id, finalListener)
            );
          }
          mTwitterUtility.authorize();
        } else {
          if (authListener != null) {
            authListener.onSuccess();
            if (includeDefaultListener) {
              getDefaultUnfavoriteAuthListener(id, finalListener).onSuccess();
            }
          } else {
            getDefaultUnfavoriteAuthListener(id, finalListener).onSuccess();
          }
        }
      }
    });
    thread.start();
  }
  
  /**
   * Same shape as isFollowing; the lookup scans the favorites page returned by
   * TwitterUtility.isFavorite.
   */
  public void isFavorite(final long id, final boolean forceAuthorization,
      final SuccessFailureListener listener) {

    final AuthListener authListener = this.getDefaultIsFavoriteAuthListener(id, listener);
    Thread thread = new Thread(new Runnable() {
      @Override
      public void run() {

        if (! mTwitterUtility.isAuthorized()) {
          if (forceAuthorization) {
            mTwitterUtility.setAuthListener(authListener);
            mTwitterUtility.authorize();
          } else {
            notifyListener(false, getStringByName(mActivity,"twitter_unauthorized"), listener);
          }
        } else {
          authListener.onSuccess();
        }
      }
    });
    thread.start();
  }
  
  /**
   * Same shape as getFollowing, producing up to maxFavorites status ids.
   */
  public void getFavorites(final boolean forceAuthorization, final int maxFavorites,
      final ListResultListener<Long> listener) {

    final AuthListener authListener = this.getDefaultGetFavoritesAuthListener(maxFavorites, listener);
    Thread thread = new Thread(new Runnable() {
      @Override
      public void run() {

        if (! mTwitterUtility.isAuthorized()) {
          if (forceAuthorization) {
            mTwitterUtility.setAuthListener(authListener);
            mTwitterUtility.authorize();
          } else {
            notifyListener(false, getStringByName(mActivity,"twitter_unauthorized"), null, listener);
          }
        } else {
          authListener.onSuccess();
        }
      }
    });
    thread.start();
  }
  
  /**
   * Runs VerifyCredentialsTask with the current client; exception callbacks come from the task's
   * worker thread, the others from onPostExecute on the main thread.
   */
  public void verifyCredentials(final VerifyCredentialsListener listener) {
    mTwitterUtility.verifyCredentials(listener);
  }
  
  /**
   * Looks a string up by resource name in the application package. An unknown name gives
   * identifier 0, for which getString throws Resources.NotFoundException.
   */
  private static String getStringByName(Context context, String name ) {
      return context.getResources().getString(
              context.getResources().getIdentifier(
                      name, 
                      "string", 
                      context.getApplicationContext().getPackageName() ) );
  }

  /**
   * Returns 0 when no resource of that name and type exists; the callers below pass the value to
   * setContentView and findViewById without checking it.
   */
  private static int getIdByName(Context context, String name, String type) {
    return context.getResources().getIdentifier(
        name,
        type, 
        context.getApplicationContext().getPackageName());
  }
  
  /**
   * Runs on a worker thread. A null status from retweet means the call failed; the home timeline
   * is then searched for an existing retweet of the same status, so a duplicate becomes onFailure
   * with the dupe message and the existing retweet id as data, and any other failure carries the
   * generic message and null data.
   */
  protected void retweetInternal(final long id, final SuccessFailureListener listener) {
    Status status = mTwitterUtility.retweet(id);
    if (status == null) {
      long retweetID = mTwitterUtility.getRetweetId(id);
      if (retweetID != -1) {
        // status is null inside this branch, so the success flag passed here is false.
        notifyOnUIThread(
            status == null ? false : true,
            getStringByName(mActivity,"twitter_retweet_dupe_failure"),
            Long.valueOf(retweetID),
            listener
            );
      } else {
        notifyOnUIThread(status == null ? false : true, getStringByName(mActivity,"twitter_retweet_failure"), null, listener);
      }
      
    } else {
      notifyOnUIThread(true, null, null, listener);
    }
  }
  
  protected void unretweetInternal(final long id, final SuccessFailureListener listener) {
    // Deletes the status with the given id through removeTweet and reports success whenever a
    // status comes back.
    Status status = mTwitterUtility.removeTweet(id);
    if (status == null) {
      notifyOnUIThread(status == null ? false : true, getStringByName(mActivity,"twitter_unretweet_failure"), null, listener);
    } else {
      notifyOnUIThread(true, null, null, listener);
    }
  }
  
  /**
   * Builds the listener that performs the retweet once authorization succeeds. onSuccess moves the
   * network call to a new thread because TwitterActivity calls it on the UI thread; onFailure
   * reports the retweet failure message; cancel is ignored. A null listener falls back to toasts
   * from getRetweetListener.
   */
  protected AuthListener getDefaultRetweetAuthListener(final long id,
      final SuccessFailureListener listener) {
    
    AuthListener authListener = new AuthListener() {

      @Override
      public void onSuccess() {
        Thread thread = new Thread(new Runnable() {
          @Override
          public void run() {
            retweetInternal(
                id,
                listener != null ? listener : getRetweetListener()
                );
          }});
        thread.start();
      }

      @Override
      public void onFailure() {
        notifyOnUIThread(false,
            getStringByName(mActivity,"twitter_retweet_failure"),
            null,
            listener != null ? listener : getRetweetListener()
            );
      }

      @Override public void onCancel() { /* NoOp */ }

    };
    
    return authListener;
  }
  
  /**
   * Mirror of the retweet listener for deleting a status, with the unretweet failure text and
   * getUnretweetListener as the fallback.
   */
  protected AuthListener getDefaultUnretweetAuthListener(final long id,
      final SuccessFailureListener listener) {
    
    AuthListener authListener = new AuthListener() {

      @Override
      public void onSuccess() {
        Thread thread = new Thread(new Runnable() {
          @Override
          public void run() {
            unretweetInternal(
                id,
                listener != null ? listener : getUnretweetListener()
                );
          }});
        thread.start();
      }

      @Override
      public void onFailure() {
        notifyOnUIThread(false,
            getStringByName(mActivity,"twitter_unretweet_failure"),
            null,
            listener != null ? listener : getUnretweetListener()
            );
      }

      @Override public void onCancel() { /* NoOp */ }

    };
    
    return authListener;
  }
  
  protected void followInternal(final String screenName, final SuccessFailureListener listener) {
    // The return value of follow is not used; success is decided by asking Twitter afterwards
    // whether the authorized user follows screenName, which costs two more network calls. The
    // failure text has its __screenname__ placeholder replaced, so a template "Could not follow
    // __screenname__" with name abc becomes "Could not follow abc".
    mTwitterUtility.follow(screenName);
    notifyOnUIThread(
        mTwitterUtility.isFollowing(mTwitterUtility.getAuthorizedScreenName(), screenName),
        getStringByName(mActivity,"twitter_follow_failure").replace("__screenname__", screenName),
        null,
        listener
    );
  }
  
  /**
   * Same structure as the retweet listener, keyed by screen name and falling back to
   * getFollowListener; the failure text gets the screen name filled in.
   */
  protected AuthListener getDefaultFollowAuthListener(final String screenName,
      final SuccessFailureListener listener) {
    
    AuthListener authListener = new AuthListener() {

      @Override
      public void onSuccess() {
        Thread thread = new Thread(new Runnable() {
          @Override
          public void run() {
            followInternal(screenName, listener != null ? listener : getFollowListener(screenName));
          }});
        thread.start();
      }

      @Override
      public void onFailure() {
        notifyOnUIThread(
            false,
            getStringByName(mActivity,"twitter_follow_failure").replace("__screenname__", screenName),
            null,
            listener != null ? listener : getFollowListener(screenName)
        );
      }

      @Override public void onCancel() { /* NoOp */ }

    };
    
    return authListener;
  }
  
  /**
   * Fallback result listener that shows a short toast: the retweet success string, or the failure
   * message it is given.
   */
  protected SuccessFailureListener getRetweetListener() {
    return new SuccessFailureListener() {
      
      @Override
      public void onSuccess(Object data) {
        Toast.makeText(mActivity, getStringByName(mActivity,"twitter_retweet_success"), Toast.LENGTH_SHORT).show();
      }
      
      @Override
      public void onFailure(String message, Object data) {
        Toast.makeText(mActivity, message, Toast.LENGTH_SHORT).show();
      }
    };
  }
  
  protected SuccessFailureListener getUnretweetListener() {
    return new SuccessFailureListener() {
      
      @Override
      public void onSuccess(Object data) {
        Toast.makeText(mActivity, getStringByName(mActivity,"twitter_unretweet_success"), Toast.LENGTH_SHORT).show();
      }
      
      @Override
      public void onFailure(String message, Object data) {
        Toast.makeText(mActivity, message, Toast.LENGTH_SHORT).show();
      }
    };
  }
  
  /**
   * The success toast fills the screen name into the __screenname__ placeholder of
   * twitter_follow_success; failures show the given message.
   */
  protected SuccessFailureListener getFollowListener(final String screenName) {
    return new SuccessFailureListener() {
      
      @Override
      public void onSuccess(Object data) {
        Toast.makeText(
            mActivity,
            getStringByName(mActivity,"twitter_follow_success").replace("__screenname__", screenName),
            Toast.LENGTH_SHORT
            ).show();
      }
      
      @Override
      public void onFailure(String message, Object data) {
        Toast.makeText(mActivity, message, Toast.LENGTH_SHORT).show();
      }
    };
  }

  // UNFOLLOW
  protected void unfollowInternal(final String screenName, final SuccessFailureListener listener) {
    // Success is the negation of a fresh isFollowing check, and isFollowing returns false when its
    // lookup throws, so a failed lookup also counts as unfollowed.
    mTwitterUtility.unfollow(screenName);
    notifyOnUIThread(
        ! mTwitterUtility.isFollowing(mTwitterUtility.getAuthorizedScreenName(), screenName),
        getStringByName(mActivity,"twitter_unfollow_failure").replace("__screenname__", screenName),
        null,
        listener
    );
  }
  
  /**
   * Same structure as the follow listener, falling back to getUnfollowListener and using the
   * unfollow failure text.
   */
  protected AuthListener getDefaultUnfollowAuthListener(final String screenName,
      final SuccessFailureListener listener) {
    
    AuthListener authListener = new AuthListener() {

      @Override
      public void onSuccess() {
        Thread thread = new Thread(new Runnable() {
          @Override
          public void run() {
            unfollowInternal(screenName, listener != null ? listener : getUnfollowListener(screenName));
          }});
        thread.start();
      }

      @Override
      public void onFailure() {
        notifyOnUIThread(
            false,
            getStringByName(mActivity,"twitter_unfollow_failure").replace("__screenname__", screenName),
            null,
            listener != null ? listener : getUnfollowListener(screenName)
        );
      }

      @Override public void onCancel() { /* NoOp */ }
    };

    return authListener;
  }
  
  /**
   * Toast fallback for unfollow; the success text gets the screen name in place of __screenname__.
   */
  protected SuccessFailureListener getUnfollowListener(final String screenName) {
    return new SuccessFailureListener() {
      
      @Override
      public void onSuccess(Object data) {
        Toast.makeText(
            mActivity,
            getStringByName(mActivity,"twitter_unfollow_success").replace("__screenname__", screenName),
            Toast.LENGTH_SHORT
        ).show();
      }
      
      @Override
      public void onFailure(String message, Object data) {
        Toast.makeText(mActivity, message, Toast.LENGTH_SHORT).show();
      }
    };
  }

  // IS-FOLLOWING
  protected void isFollowingInternal(final String screenName, final SuccessFailureListener listener) {
    // A false answer and a failed lookup both arrive as onFailure(null, null), since no message or
    // data is passed.
    notifyOnUIThread(
        mTwitterUtility.isFollowing(mTwitterUtility.getAuthorizedScreenName(), screenName),
        null,
        null,
        listener
        );
  }
  
  /**
   * Unlike the action listeners it has no toast fallback, and it reports authorization failure
   * with twitter_authorization_failure to the caller's listener.
   */
  protected AuthListener getDefaultIsFollowingAuthListener(final String screenName,
      final SuccessFailureListener listener) {
    
    AuthListener authListener = new AuthListener() {

      @Override
      public void onSuccess() {
        Thread thread = new Thread(new Runnable() {
          @Override
          public void run() {
            isFollowingInternal(screenName, listener);
          }});
        thread.start();
      }

      @Override
      public void onFailure() {
        notifyOnUIThread(
            false,
            getStringByName(mActivity,"twitter_authorization_failure"),
            null,
            listener
        );
      }

      @Override public void onCancel() { /* NoOp */ }
    };

    return authListener;
  }
  
  /**
   * onSuccess always reports success with whatever list getFollowing returns, which is empty or
   * partial when a page request failed.
   */
  protected AuthListener getDefaultGetFollowingAuthListener(final int maxFollowing,
      final ListResultListener<String> listener) {
    
    AuthListener authListener = new AuthListener() {

      @Override
      public void onSuccess() {
        Thread thread = new Thread(new Runnable() {
          @Override
          public void run() {
            List<String> list = mTwitterUtility.getFollowing(maxFollowing);
            notifyFollowListenerOnUIThread(
                true,
                null,
                list,
                listener
                );
          }});
        thread.start();
      }

      @Override
      public void onFailure() {
        notifyFollowListenerOnUIThread(
            false,
            getStringByName(mActivity,"twitter_authorization_failure"),
            null,
            listener
            );
      }

      @Override public void onCancel() { /* NoOp */ }
    };

    return authListener;
  }
  
  /**
   * Same as the following-list listener, passing the ids from getFavorites; a failed request still
   * arrives as success with an empty or partial list.
   */
  protected AuthListener getDefaultGetFavoritesAuthListener(final int maxFavorites,
      final ListResultListener<Long> listener) {
    
    AuthListener authListener = new AuthListener() {

      @Override
      public void onSuccess() {
        Thread thread = new Thread(new Runnable() {
          @Override
          public void run() {
            final List<Long> list = mTwitterUtility.getFavorites(maxFavorites);
            notifyFavoriteListenerOnUIThread(
                true,
                null,
                list,
                listener
                );
          }});
        thread.start();
      }

      @Override
      public void onFailure() {
        notifyFavoriteListenerOnUIThread(
            false,
            getStringByName(mActivity,"twitter_authorization_failure"),
            null,
            listener
            );
      }

      @Override public void onCancel() { /* NoOp */ }
    };

    return authListener;
  }
  
  /**
   * runOnUiThread is used in both branches so the dialog and toast are created on the main thread
   * whatever thread calls the listener. Failure shows the tweet failure toast but does not call
   * listener; cancel only logs.
   */
  protected AuthListener getDefaultTweetAuthListener(final String text,
      final String sharingUrl, final boolean appendUrl, final SuccessFailureListener listener) {
    
    AuthListener authListener = new AuthListener() {

      @Override
      public void onSuccess() {
        Log.d(TAG, "Authorization successful");
        mActivity.runOnUiThread(new Runnable() {
          @Override
          public void run() {
            showTweetDialog(text, sharingUrl, appendUrl, listener);
          }
        });
      }

      @Override
      public void onFailure() {
        Log.d(TAG, getStringByName(mActivity,"twitter_authorization_failure"));
        mActivity.runOnUiThread(new Runnable() {
          @Override
          public void run() {
            Toast.makeText(mActivity, getStringByName(mActivity,"twitter_tweet_failure"), Toast.LENGTH_SHORT).show();
          }
        });
      }

      @Override
      public void onCancel() {
        Log.d(TAG, "Authorization canceled");
      }
    };

    return authListener;
  }
  
  /**
   * Same structure as the retweet listener, running favoriteInternal on a new thread and falling
   * back to getFavoriteListener.
   */
  protected AuthListener getDefaultFavoriteAuthListener(final long id,
      final SuccessFailureListener listener) {

    AuthListener authListener = new AuthListener() {

      @Override
      public void onSuccess() {
        Thread thread = new Thread(new Runnable() {
          @Override
          public void run() {
            favoriteInternal(id, listener != null ? listener : getFavoriteListener());
          }});
        thread.start();
      }

      @Override
      public void onFailure() {
        SuccessFailureListener l = listener != null ? listener : getFavoriteListener();
        notifyOnUIThread(
            false,
            getStringByName(mActivity,"twitter_favorite_failure"),
            null,
            l
            );
      }

      @Override public void onCancel() { /* NoOp */ }
    };

    return authListener;
  }
  
  protected void favoriteInternal(final long id, final SuccessFailureListener listener) {
    Status status = mTwitterUtility.addFavorite(id);
    // Success needs a returned status whose favorited flag is set; a null status or a cleared flag
    // reports twitter_favorite_failure.
    notifyOnUIThread(
        (status != null && status.isFavorited()) ? true : false,
        getStringByName(mActivity,"twitter_favorite_failure"),
        null,
        listener
    );
  }
  
  /**
   * Toast fallback for favorite: the success string or the failure message it is given.
   */
  protected SuccessFailureListener getFavoriteListener() {
    return new SuccessFailureListener() {
      
      @Override
      public void onSuccess(Object data) {
        Toast.makeText(mActivity, getStringByName(mActivity,"twitter_favorite_success"), Toast.LENGTH_SHORT).show();
      }
      
      @Override
      public void onFailure(String message, Object data) {
        Toast.makeText(mActivity, message, Toast.LENGTH_SHORT).show();
      }
    };
  }

  /**
   * Same structure as the favorite listener, running unfavoriteInternal and falling back to
   * getUnfavoriteListener.
   */
  protected AuthListener getDefaultUnfavoriteAuthListener(final long id,
      final SuccessFailureListener listener) {

    AuthListener authListener = new AuthListener() {

      @Override
      public void onSuccess() {
        Thread thread = new Thread(new Runnable() {
          @Override
          public void run() {
            unfavoriteInternal(id, listener != null ? listener : getUnfavoriteListener());
          }});
        thread.start();
      }

      @Override
      public void onFailure() {
        SuccessFailureListener l = listener != null ? listener : getUnfavoriteListener();
        notifyOnUIThread(
            false,
            getStringByName(mActivity,"twitter_unfavorite_failure"),
            null,
            l
            );
      }

      @Override public void onCancel() { /* NoOp */ }
    };

    return authListener;
  }
  
  protected void unfavoriteInternal(final long id, final SuccessFailureListener listener) {
    Status status = mTwitterUtility.removeFavorite(id);
    // Success needs a returned status whose favorited flag is cleared; a null status counts as
    // failure.
    notifyOnUIThread(
        (status != null && ! status.isFavorited()) ? true : false,
            getStringByName(mActivity,"twitter_unfavorite_failure"),
            null,
            listener
        );
  }
  
  protected void isFavoriteInternal(final long id, final SuccessFailureListener listener) {
    // A false result, including one caused by a failed lookup, arrives as onFailure(null, null).
    notifyOnUIThread(mTwitterUtility.isFavorite(id), null, null, listener);
  }
  
  /**
   * Same structure as the is-following listener, with no toast fallback and
   * twitter_authorization_failure on failure.
   */
  protected AuthListener getDefaultIsFavoriteAuthListener(final long id,
      final SuccessFailureListener listener) {

    AuthListener authListener = new AuthListener() {

      @Override
      public void onSuccess() {
        Thread thread = new Thread(new Runnable() {
          @Override
          public void run() {
        	  isFavoriteInternal(id, listener);
          }});
        thread.start();
      }

      @Override
      public void onFailure() {
        notifyOnUIThread(
            false,
            getStringByName(mActivity,"twitter_authorization_failure"),
            null,
            listener
            );
      }

      @Override public void onCancel() { /* NoOp */ }

    };

    return authListener;
  }
  
  /**
   * Toast fallback for unfavorite: the success string or the failure message it is given.
   */
  protected SuccessFailureListener getUnfavoriteListener() {
    return new SuccessFailureListener() {
      
      @Override
      public void onSuccess(Object data) {
        Toast.makeText(mActivity, getStringByName(mActivity,"twitter_unfavorite_success"), Toast.LENGTH_SHORT).show();
      }
      
      @Override
      public void onFailure(String message, Object data) {
        Toast.makeText(mActivity, message, Toast.LENGTH_SHORT).show();
      }
    };
  }

  /**
   * Posts one callback to the main thread: onSuccess(data) or onFailure(failureMessage, data).
   * listener is dereferenced inside the posted runnable without a check, so it has to be non-null.
   */
  protected void notifyOnUIThread(boolean isSuccess,
      final String failureMessage, final Object data,
      final SuccessFailureListener listener) {
    
    // notify listener
    if (isSuccess) {
      mActivity.runOnUiThread(new Runnable() {
        @Override
        public void run() {
          listener.onSuccess(data);
        }
      });
    } else {
      mActivity.runOnUiThread(new Runnable() {
        @Override
        public void run() {
          listener.onFailure(failureMessage, data);
        }
      });
    }
  }
  
  /**
   * Variant with no data that ignores a null listener; on success the listener gets null data.
   */
  private void notifyListener(boolean isSuccess, String failureMessage, SuccessFailureListener listener) {
    if (listener != null) {
      
      if (isSuccess) {
        mActivity.runOnUiThread(new Runnable() {
          @Override
          public void run() {
            listener.onSuccess(null);
          }
        });
      } else {
        mActivity.runOnUiThread(new Runnable() {
          @Override
          public void run() {
            listener.onFailure(failureMessage, null);
          }
        });
      }
    }
    
  }
  
  /**
   * Raw-typed list variant, likewise skipping a null listener, so it serves both the String and
   * the Long list listeners.
   */
  private void notifyListener(boolean isSuccess, String failureMessage, List<?> list,
      ListResultListener listener) {
    if (listener != null) {
      
      if (isSuccess) {
        mActivity.runOnUiThread(new Runnable() {
          @Override
          public void run() {
            listener.onSuccess(list);
          }
        });
      } else {
        mActivity.runOnUiThread(new Runnable() {
          @Override
          public void run() {
            listener.onFailure(failureMessage);
          }
        });
      }
    }
  }
  
  /**
   * Typed list variant used by the favorites listener; unlike notifyListener it has no null check.
   */
  protected void notifyFavoriteListenerOnUIThread(boolean isSuccess,
      final String failureMessage, final List<Long> list,
      final ListResultListener<Long> listener) {
    // notify listener
    if (isSuccess) {
      mActivity.runOnUiThread(new Runnable() {
        @Override
        public void run() {
          listener.onSuccess(list);
        }
      });
    } else {
      mActivity.runOnUiThread(new Runnable() {
        @Override
        public void run() {
          listener.onFailure(failureMessage);
        }
      });
    }
  }
  
  /**
   * Typed list variant used by the following listener; it has no null check either.
   */
  protected void notifyFollowListenerOnUIThread(boolean isSuccess,
      final String failureMessage, final List<String> list,
      final ListResultListener<String> listener) {
    // notify listener
    if (isSuccess) {
      mActivity.runOnUiThread(new Runnable() {
        @Override
        public void run() {
          listener.onSuccess(list);
        }
      });
    } else {
      mActivity.runOnUiThread(new Runnable() {
        @Override
        public void run() {
          listener.onFailure(failureMessage);
        }
      });
    }
  }
  
  /**
   * Creates and shows a Dialog, so it must run on the UI thread. Layout and view ids are resolved
   * by name. With sharingUrl set and appendUrl true, the URL is appended after a space. The
   * initial counter adds 20 whenever sharingUrl is non-null, even when it was not appended: a
   * 100-character message shows 120.
   */
  protected void showTweetDialog(final String msg, final String sharingUrl, final boolean appendUrl, final SuccessFailureListener listener) {
    final Dialog tweetDialog = new Dialog(mActivity);
    tweetDialog.setContentView(getIdByName(mActivity, "twitter_tweet_dialog", "layout"));
    tweetDialog.setTitle(getStringByName(mActivity,"twitter_tweet_dlg_title"));
    
    final EditText tweetMessage = (EditText) tweetDialog.findViewById(getIdByName(mActivity,"tweet_text", "id"));

    if (sharingUrl != null && appendUrl) {
      tweetMessage.setText(msg + " " + sharingUrl);
    } else {
      tweetMessage.setText(msg);
    }
    // The watcher is attached after setText, so the prefilled text does not trigger it; the
    // counter is set by hand below.
    tweetMessage.addTextChangedListener(getTextWatcher(sharingUrl, tweetDialog));
    // Places the caret after the prefilled text so typing continues at the end.
    tweetMessage.setSelection(tweetMessage.getText().length());

    final TextView tweetMessageCounter = (TextView) tweetDialog.findViewById(getIdByName(mActivity,"tweet_text_counter", "id"));
    if (sharingUrl != null) {
      tweetMessageCounter.setText(String.valueOf(
          msg.length() + 20)); // the URL is counted as 20 characters
    } else {
      tweetMessageCounter.setText(String.valueOf(msg.length()));
    }
    
    Button sendButton = (Button) tweetDialog.findViewById(getIdByName(mActivity, "tweet_send", "id"));
    // Sending reads the edit text's current content on a new thread; success needs a status with a
    // positive id. The finally block dismisses the dialog whether the call returned or threw,
    // after the result has been posted.
    sendButton.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        final SuccessFailureListener finalListener;

        if (listener != null) {
          finalListener = listener;
        } else {
          finalListener = getTweetListener();
        }

        Thread thread = new Thread(new Runnable() {
          @Override
          public void run() {
            try {
              try {
                Status status = mTwitterUtility.tweet(tweetMessage.getText().toString());
                notifyOnUIThread(
                    (status != null && status.getId() > 0) ? true : false,
                    getStringByName(mActivity,"twitter_tweet_failure"),
                    null,
                    finalListener
                    );
              } catch (Exception e) {
                notifyOnUIThread(
                    false,
                    getStringByName(mActivity,"twitter_tweet_failure"),
                    null,
                    finalListener
                    );
              }
            } finally {
              tweetDialog.dismiss();
            }
          }
        });
        thread.start();
      }
    });
    
    Button cancelBtn = (Button) tweetDialog.findViewById(getIdByName(mActivity, "tweet_cancel", "id"));
    // Cancel dismisses the dialog and reports onFailure("canceled", null) only to an explicit
    // listener; with none, nothing is shown.
    cancelBtn.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        tweetDialog.dismiss();
        if (listener != null) {
          listener.onFailure("canceled", null);
        }
      }
    });
    
    tweetDialog.show();
  }
  
  /**
   * Toast fallback for tweets: the success string or the failure message it is given.
   */
  protected SuccessFailureListener getTweetListener() {
    return new SuccessFailureListener() {
      
      @Override
      public void onSuccess(Object data) {
        Toast.makeText(mActivity, getStringByName(mActivity,"twitter_tweet_success"), Toast.LENGTH_SHORT).show();
      }
      
      @Override
      public void onFailure(String message, Object data) {
        Toast.makeText(mActivity, message, Toast.LENGTH_SHORT).show();
      }
    };
  }
  
  /**
   * Recomputes length, send-button state and counter colour on every change. Without a sharing
   * URL: over 160 characters disables send and turns red, 140 to 160 is yellow, less is white, so
   * 145 shows 145 in yellow with send enabled. With a URL: its length is subtracted while the text
   * still contains it, the counter shows that length plus 20, over 140 disables send; a
   * 150-character text holding a 30-character URL gives 120, shows 140 in yellow and keeps send
   * enabled.
   */
  private TextWatcher getTextWatcher(final String sharingUrl, final Dialog tweetDialog) {
    return new TextWatcher() {

      @Override
      public void afterTextChanged(Editable s) {
        // Do nothing.
      }

      @Override
      public void beforeTextChanged(CharSequence s, int start, int count,
          int after) {
        // Do nothing.
      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Views are looked up by name from the dialog on each change rather than captured when the
        // watcher is built.
        EditText tweetMessage = (EditText) tweetDialog.findViewById(getIdByName(mActivity,"tweet_text", "id"));
        String tweet = tweetMessage.getText().toString();
        
        if (sharingUrl == null) {
          if (tweet.length() > 160) {
            tweetDialog.findViewById(getIdByName(mActivity, "tweet_send", "id")).setEnabled(false);
          } else {
            tweetDialog.findViewById(getIdByName(mActivity, "tweet_send", "id")).setEnabled(true);
          }

          TextView tweetMessageCounter = (TextView) tweetDialog.findViewById(getIdByName(mActivity,"tweet_text_counter", "id"));
          tweetMessageCounter.setText(String.valueOf(tweet.length()));
          if (tweet.length() > 160) {
            tweetMessageCounter.setTextColor(Color.RED);
          } else if (tweet.length() > 139) {
            tweetMessageCounter.setTextColor(Color.YELLOW);
          } else {
            tweetMessageCounter.setTextColor(Color.WHITE);
          }

        } else {
          // contains is a plain substring check; once the user edits the URL, its characters count
          // in full.
          int messageLength = tweet.contains(sharingUrl)
              ? tweet.length() - sharingUrl.length() : tweet.length();
          if (messageLength > 140) {
            tweetDialog.findViewById(getIdByName(mActivity, "tweet_send", "id")).setEnabled(false);
          } else {
            tweetDialog.findViewById(getIdByName(mActivity, "tweet_send", "id")).setEnabled(true);
          }

          TextView tweetMessageCounter = (TextView) tweetDialog.findViewById(getIdByName(mActivity,"tweet_text_counter", "id"));
          tweetMessageCounter.setText(String.valueOf(messageLength + 20)); // the URL is counted as 20 characters
          if (messageLength > 140) {
            tweetMessageCounter.setTextColor(Color.RED);
          } else if (messageLength > 119) {
            tweetMessageCounter.setTextColor(Color.YELLOW);
          } else {
            tweetMessageCounter.setTextColor(Color.WHITE);
          }
        }
        
      }
    };
  }
  
  // INTERNAL CLASSES
  
  protected static class TwitterUtility {
    
    /**
     * Name of the private SharedPreferences file holding the access token under "oauth_token" and
     * its secret under "oauth_token_secret".
     */
    public static String PREFERENCE_NAME = "twitter_oauth";
    private static final String IEXTRA_OAUTH_VERIFIER = "oauth_verifier";
    private static final String IEXTRA_OAUTH_TOKEN = "oauth_token";
    private static final String IEXTRA_AUTH_URL = "auth_url";
    private static final String OAUTH_CALLBACK_SCHEME = "x-oauthflow-twitter";
    private static final String OAUTH_CALLBACK_HOST = "callback";
    /**
     * Given when requesting the request token; TwitterActivity intercepts page loads that start
     * with it instead of letting the WebView load them.
     */
    private static final String OAUTH_CALLBACK_URL = OAUTH_CALLBACK_SCHEME + "://" + OAUTH_CALLBACK_HOST;
  
    /**
     * Static, so it is shared by every TwitterUtility and by TwitterActivity; the constructor,
     * authorize and deauthorize each replace it.
     */
    private static Twitter twitter;
    /**
     * Set by OAuthRequestTokenTask and read by TwitterActivity and OAuthVerifyTokenTask.
     */
    private static RequestToken requestToken;
    /**
     * Listeners for the pending authorization. The constructor and setAuthListener replace it, so
     * a later call drops listeners a pending flow was going to notify.
     */
    private static List<AuthListener> authListeners;
  
    private static SharedPreferences sharedPreferences;
  
    private Context context;
    private String consumerKey;
    private String consumerSecret;
    
    public TwitterUtility(final Context context, final String consumerKey,
        final String consumerSecret) {
      this.context = context;
      this.consumerKey = consumerKey;
      this.consumerSecret = consumerSecret;
      // Preferences are loaded before getAuthorizedTwitter because it reads the stored token pair
      // from them.
      sharedPreferences = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
      twitter = getAuthorizedTwitter(consumerKey, consumerSecret);
      authListeners = new ArrayList<AuthListener>();
    }
    
    /**
     * Replaces the static client with one carrying only the consumer key and secret, so this
     * flow's request and access tokens are obtained on that client.
     */
    public synchronized void authorize() {
      Log.d(getClass().getSimpleName(), "authorize");
      
      ConfigurationBuilder builder = new ConfigurationBuilder();
      builder.setOAuthConsumerKey(consumerKey);
      builder.setOAuthConsumerSecret(consumerSecret);
      Configuration configuration = builder.build();
      
      twitter = new TwitterFactory(configuration).getInstance();
      
      // Fetches the request token off the UI thread; on success it stores requestToken and opens
      // TwitterActivity. When the fetch fails, onPostExecute calls onFailure on every registered
      // listener.
      new OAuthRequestTokenTask(twitter, context).execute();
    }
    
    /**
     * Removes both stored token values and drops the client, so isAuthorized returns false until a
     * new flow completes; commit writes synchronously.
     */
    public void deauthorize() {
      Log.d(getClass().getSimpleName(), "deauthorize");
      
      Editor editor = sharedPreferences.edit();
      editor.remove(IEXTRA_OAUTH_TOKEN);
      editor.remove("oauth_token_secret");
      editor.commit();
      twitter = null;
    }

    public void verifyCredentials(final VerifyCredentialsListener listener) {
      VerifyCredentialsTask task = new VerifyCredentialsTask(twitter);
      task.setListener(listener);
      task.execute();
    }

    /**
     * Returns null when there is no client or updateStatus throws; the exception is printed, not
     * rethrown.
     */
    public Status tweet(String text) {
      Log.d(getClass().getSimpleName(), "tweet");
      Status status = null;
      if (twitter != null) {
        try {
          status = twitter.updateStatus(text);
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
      
      return status;
    }
    
    /**
     * Null means no client or a failed call, with the exception discarded; retweetInternal then
     * checks for an existing retweet.
     */
    public Status retweet(long id) {
      Log.d(getClass().getSimpleName(), "retweet");
      Status status = null;
      if (twitter != null) {
        try {
          status = twitter.retweetStatus(id);
        } catch (Exception e) { /* Noop */ }
      }
      return status;
    }
    
    /**
     * Looks up the user's retweet of id through getRetweetId and deletes that status; when none is
     * found -1 is passed to destroyStatus, and any exception is logged with the id tried and
     * yields null.
     */
    public Status unretweet(long id) {
      Log.d(getClass().getSimpleName(), "unretweet");
      Status status = null;
      if (twitter != null) {
    	long retweetID = -1;
    	try {
          retweetID = getRetweetId(id);
          status = twitter.destroyStatus(retweetID);
        } catch (Exception e) {
          Log.w(TAG, "    unable to unretweet ID: " + retweetID);
        }
      }
      return status;
    }
    
    /**
     * Deletes the status with exactly the given id; failures are logged and yield null.
     */
    public Status removeTweet(long id) {
      Log.d(getClass().getSimpleName(), "unretweet");
      Status status = null;
      if (twitter != null) {
        try {
          status = twitter.destroyStatus(id);
        } catch (Exception e) {
          Log.w(TAG, "    unable to remove ID: " + id);
        }
      }
      return status;
    }
    
    /**
     * True only when a client exists and both token values are stored. No network call is made, so
     * a token rejected by Twitter still counts as authorized.
     */
    public synchronized boolean isAuthorized() {
      Log.d(getClass().getSimpleName(), "isAuthorized");
      boolean returnValue = false;
  
      String token = sharedPreferences.getString(IEXTRA_OAUTH_TOKEN, null);
      String tokenSecret = sharedPreferences.getString("oauth_token_secret", null);
      
      if (twitter == null) {
        Log.d(getClass().getSimpleName(), "    = false; twitter is null");
      } else if (token == null || tokenSecret == null) {
        Log.d(getClass().getSimpleName(), "    = false; token or tokenSecret is null");
      } else {
        Log.d(getClass().getSimpleName(), "    = true");
        returnValue = true;
      }
      
      return returnValue;
    }
    
    /**
     * Network call on the current client; null when there is no client or the call throws.
     */
    public String getAuthorizedScreenName() {
      String name = null;
      Log.d(getClass().getSimpleName(), "getAuthorizedScreenName");
      if (twitter != null) {
        try {
          name = twitter.getScreenName();
        }  catch (Exception e) {
          e.printStackTrace();
        }
      }
      return name;
    }
  
    /**
     * Fetches the status and the page returned by getHomeTimeline(), then looks for a retweet
     * whose source is originalId or, when originalId is itself a retweet, the same underlying
     * status. Any exception yields false.
     */
    public boolean isRetweeted(long originalId) {
      Log.d(getClass().getSimpleName(), "isRetweeted");
      boolean isRetweeted = false;
      
      if (twitter != null) {
        try {
          Status original = twitter.showStatus(originalId);
          List<Status> timeline = twitter.getHomeTimeline();
          
          for (Status status : timeline) {
            if (status.isRetweet()) {
              long statusRTId = status.getRetweetedStatus().getId();
              if (statusRTId == originalId) {
                return true;
              }
              if (original.isRetweet()) {
                if (statusRTId == original.getRetweetedStatus().getId()) {
                  return true;
                }
              }
            }
          }
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
      return isRetweeted;
    }
    
    /**
     * Same search as isRetweeted but returns the matching retweet's own id, or -1. If originalId 5
     * is a retweet of 3, a timeline entry retweeting 3 matches and its own id is returned.
     */
    public long getRetweetId(long originalId) {
      Log.d(getClass().getSimpleName(), "getRetweetId: " + originalId);
      long retweetId = -1;
      
      if (twitter != null) {
        try {
          Status origin = twitter.showStatus(originalId);
          List<Status> timeline = twitter.getHomeTimeline();
          
          for (Status status : timeline) {
            if (status.isRetweet()) {
              long statusRTId = status.getRetweetedStatus().getId();
              if (statusRTId == originalId) {
                return status.getId();
              }
              
              if (origin.isRetweet()) {
                if (statusRTId == origin.getRetweetedStatus().getId()) {
                  return status.getId();
                }
              }
            }
          }
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
      return retweetId;
    }
    
    /**
     * True when screenNameA follows screenNameB, read from the source/target relationship of
     * showFriendship; false with no client or on any exception.
     */
    public boolean isFollowing(String screenNameA, String screenNameB) {
      Log.d(getClass().getSimpleName(), "isFollowing");
      boolean isFollowing = false;
      
      if (twitter != null) {
        try {
          isFollowing = twitter.showFriendship(screenNameA, screenNameB).isTargetFollowedBySource();
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
      return isFollowing;
    }
    
    /**
     * Returns the followed user, or null with no client or on an exception.
     */
    public User follow(String screenNameToFollow) {
      Log.d(getClass().getSimpleName(), "follow");
      User follow = null;
      
      if (twitter != null) {
        try {
          follow = twitter.createFriendship(screenNameToFollow);
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
      return follow;
    }
    
    /**
     * Returns the unfollowed user, or null with no client or on an exception.
     */
    public User unfollow(String screenNameToUnfollow) {
      Log.d(getClass().getSimpleName(), "unfollow");
      User follow = null;
      
      if (twitter != null) {
        try {
          follow = twitter.destroyFriendship(screenNameToUnfollow);
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
      return follow;
    }

    /**
     * Scans only the page returned by getFavorites(), so favorites beyond it are reported as not
     * favorited; any exception yields false.
     */
    public boolean isFavorite(long id) {
      Log.d(getClass().getSimpleName(), "isFavorite");
      boolean isFavorite = false;

      if (twitter != null) {
        try {
          List<Status> favorites = twitter.getFavorites();
          for (Status status : favorites) {
            if (status.getId() == id) {
              return true;
            }
          }
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
      return isFavorite;
    }
    
    /**
     * Returns the status from createFavorite, or null with no client or on an exception.
     */
    public Status addFavorite(long id) {
      Log.d(getClass().getSimpleName(), "addFavorite");
      Status favorite = null;
      
      if (twitter != null) {
        try {
          favorite = twitter.createFavorite(id);
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
      return favorite;
    }
    
    /**
     * Returns the status from destroyFavorite, or null with no client or on an exception.
     */
    public Status removeFavorite(long id) {
      Log.d(getClass().getSimpleName(), "removeFavorite");
      Status favorite = null;
      
      if (twitter != null) {
        try {
          favorite = twitter.destroyFavorite(id);
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
      return favorite;
    }
    
    /**
     * Collects at most maxFavorites ids from the first page; 0 or less gives an empty list. With 3
     * and a page of 5, the first 3 ids are returned. On a TwitterException the ids gathered so far
     * are returned.
     */
    public List<Long> getFavorites(int maxFavorites) {
      List<Long> favoriteIds = new ArrayList<Long>();
      try {
        ResponseList<Status> favs = twitter.getFavorites();
        for (Status status : favs) {
          if (maxFavorites > 0) {
            favoriteIds.add(status.getId());
            --maxFavorites;
          } else {
            return favoriteIds;
          }
        }
      } catch (TwitterException e) {
        e.printStackTrace();
      }
      return favoriteIds;
    }
    
    /**
     * Walks friend-list cursors starting at -1 until maxFollowing names are gathered or no page
     * remains. With 30 and pages of 20: 20 names from the first page, a second fetch, 10 more,
     * then a return at the 11th entry.
     */
    public List<String> getFollowing(int maxFollowing) {
      List<String> followingList = new ArrayList<String>();
      try {
        PagableResponseList<User> following = twitter.getFriendsList(twitter.getId(), -1);
        for (User user : following) {
          if (maxFollowing > 0) {
            followingList.add(user.getScreenName());
            --maxFollowing;
          } else {
            return followingList;
          }
        }
                
        // Grab more if needed and if there are more.
        while (maxFollowing > 0 && following.hasNext()) {
          following = twitter.getFriendsList(twitter.getId(), following.getNextCursor());
          for (User user : following) {
            if (maxFollowing > 0) {
              followingList.add(user.getScreenName());
              --maxFollowing;
            } else {
              return followingList;
            }
          }
        }

      } catch (TwitterException e) {
        e.printStackTrace();
      }
      return followingList;
    }
    
    /**
     * Prefers the stored token pair. Without one but with both consumer values, the consumer key
     * and secret are used as the access token pair. Without either, null is returned, so
     * isAuthorized reports false.
     */
    private Twitter getAuthorizedTwitter(String consumerKey, String consumerSecret) {
      Twitter twitter = null;
      Log.d(getClass().getSimpleName(), "getAuthorizedTwitter");
  
      String token = sharedPreferences.getString(IEXTRA_OAUTH_TOKEN, null);
      String tokenSecret = sharedPreferences.getString("oauth_token_secret", null);
      Log.d(getClass().getSimpleName(), "token, secret present: " + (token != null) + ", " + (tokenSecret != null));
      if (token != null && tokenSecret != null) {
        // use the stored access token
      } else if (consumerKey != null && consumerSecret != null) {
        token = consumerKey;
        tokenSecret = consumerSecret;
      } else {
        return twitter;
      }
  
      AccessToken accessToken = new AccessToken(token, tokenSecret);
      twitter = new TwitterFactory().getInstance();
      twitter.setOAuthConsumer(consumerKey, consumerSecret);
      twitter.setOAuthAccessToken(accessToken);
  
      return twitter;
    }
    
    /**
     * Returns the live list itself; changes through it affect which listeners are notified.
     */
    public List<AuthListener> getAuthListeners() {
      return authListeners;
    }
  
    /**
     * Leaves a new list holding only authListener; callers that want further listeners call
     * addAuthListener after this.
     */
    public void setAuthListener(final AuthListener authListener) {
      authListeners = new ArrayList<AuthListener>();
      authListeners.add(authListener);
    }
  
    /**
     * Appends to the current list; listeners are notified in insertion order.
     */
    public void addAuthListener(final AuthListener authListener) {
      authListeners.add(authListener);
    }
  
  // INNER CLASSES
    
  public static class TwitterActivity extends Activity {
  
    private static final String TAG = "TwitterActivity";
  
    private Context context;
    private WebView webView;
  
    /**
     * Created in onCreate and used to post the delayed resume check.
     */
    private Handler handler;
    /**
     * Set in onStart so the first onResume after a start resumes at once; later resumes wait
     * RESUME_DELAY milliseconds.
     */
    private boolean resumedFromStart;
    /**
     * Cleared on resume and set on pause and stop; the delayed resume check reads it to skip
     * resuming if a pause came in between.
     */
    private boolean isPaused;
    protected static final int RESUME_DELAY = 200;
    /**
     * Records whether this activity paused the web view timers, so pause and resume are each
     * called once per cycle.
     */
    private boolean webViewPaused = false;
  
    /**
     * Reuses a shared layout with its browser chrome hidden and shows the authentication page for
     * the stored request token.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
  
      context = this;
      int layoutId = com.renravel.zbi.utilities.ResourceUtility.getLayoutByName(this, "com_renravel_zbi_microsite");
      this.setContentView(layoutId);
  
      int id = com.renravel.zbi.utilities.ResourceUtility.getIdByName(this, "com_renravel_zbi_bb_chrome_layout");
      findViewById(id).setVisibility(View.GONE);
  
      id = com.renravel.zbi.utilities.ResourceUtility.getIdByName(this, "com_renravel_zbi_micrositeWebview");
      webView = (WebView) findViewById(id);
      webView.setScrollBarStyle(0);
  
      webView.setWebViewClient(new WebViewClient() {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
          boolean urlHandled = true;
  
          // Only callback URLs are consumed; any other URL returns false so the WebView loads it
          // normally.
          if (url.startsWith(OAUTH_CALLBACK_URL)) {
            // A callback carrying the denied parameter means the user refused access: every
            // listener is told of a cancel and the activity closes.
            if (url.startsWith(OAUTH_CALLBACK_URL + "?denied")) {
              for (AuthListener authListener : authListeners) {
                authListener.onCancel();
              }
              finish();
            } else {
              Uri uri = Uri.parse(url);
              // The verifier from the callback query is needed, along with requestToken, to obtain
              // the access token.
              String oauthVerifier = uri.getQueryParameter(IEXTRA_OAUTH_VERIFIER);
              
              final OAuthVerifyTokenTask task = new OAuthVerifyTokenTask(twitter, sharedPreferences, oauthVerifier);
              // With no registered listener the task is still run and stores the token, but
              // nothing finishes this activity.
              if(authListeners.size() > 0) {
                task.setListener(
                  new OAuthVerifyTokenTaskResultListener() {
                    @Override
                    public void onSuccess() {
                      runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                          for (AuthListener authListener : authListeners) {
                            authListener.onSuccess();
                          }
                          finish();
                        }
                      });
                    }
                    @Override
                    public void onFailure() {
                      runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                          for (AuthListener authListener : authListeners) {
                            authListener.onFailure();
                          }
                          finish();
                        }
                      });
                    }
                    @Override
                    public void onCancel() {
                      runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                          for (AuthListener authListener : authListeners) {
                            authListener.onCancel();
                          }
                          finish();
                        }
                      });
                    }
                  }
                );
              }
              task.execute();
            }
          } else {
            urlHandled = false;
          }

          return urlHandled;
        }
  
        // Hides the loading overlay once a page has loaded and updates the back button for the new
        // history.
        @Override 
        public void onPageFinished(WebView view, String url) {
          Log.d(TAG, "onPageFinished: " + url);
          int id = com.renravel.zbi.utilities.ResourceUtility.getIdByName(context, "com_renravel_zbi_loading_layout");
          View loadingLayout = findViewById(id);
          loadingLayout.setVisibility(View.INVISIBLE);
          enableDisableNavigationButtons(view);
        }
  
        // Hides the loading overlay on error too, so it does not stay over a failed page.
        @Override  
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
          Log.w(TAG, "onReceivedError: " + description + ":" + failingUrl);
          int id = com.renravel.zbi.utilities.ResourceUtility.getIdByName(context, "com_renravel_zbi_loading_layout");
          View loadingLayout = findViewById(id);
          loadingLayout.setVisibility(View.INVISIBLE);
        }
      });
  
      initializeButtons(webView);
      handler = new Handler();
      // requestToken is set by OAuthRequestTokenTask before it starts this activity. It is null
      // if the activity starts any other way.
      if (requestToken == null) {
        finish();
        return;
      }
      webView.loadUrl(requestToken.getAuthenticationURL());
    }
  
    /**
     * Back steps through the WebView history and closes the activity when there is none; close
     * always finishes.
     */
    protected void initializeButtons(WebView webView) {
  
      int linkButtonResourceId = com.renravel.zbi.utilities.ResourceUtility.getIdByName(this, "com_renravel_zbi_bb_back_button");
      Button backBtn = (Button) findViewById(linkButtonResourceId);
      backBtn.setOnClickListener(new OnClickListener() {
        public void onClick(View view) {
          if (webView.canGoBack()) {
            webView.goBack();
          } else {
            finish();
          }
        }
      });
  
      linkButtonResourceId = com.renravel.zbi.utilities.ResourceUtility.getIdByName(this, "com_renravel_zbi_bb_close_button");
      Button closeBtn = (Button) findViewById(linkButtonResourceId);
      closeBtn.setOnClickListener(new OnClickListener() {
        public void onClick(View view) {
          finish();
        }
      });
    }
  
    /**
     * Enables back only while the WebView has history to return to.
     */
    protected void enableDisableNavigationButtons(final WebView view) {
      runOnUiThread(new Runnable() {
        @Override
        public void run() {
          findViewById(com.renravel.zbi.utilities.ResourceUtility.getIdByName(context, "com_renravel_zbi_bb_back_button"))
            .setEnabled(view.canGoBack());
        }
      });
    }
  
    @Override
    public void onStart() {
      Log.d(TAG, "onStart");
      resumedFromStart = true;
      super.onStart();
    }
  
    @Override
    final protected void onResume() {
      Log.d(TAG, "onResume");
      super.onResume();
      onUnverifiedResume();
    }
  
    /**
     * Clears isPaused first so a delayed check posted by this call sees the latest state.
     */
    protected void onUnverifiedResume() {
      isPaused = false;
      // Resume right away after onStart; otherwise resume after RESUME_DELAY if still not paused.
      if (resumedFromStart) {
        onVerifiedResume();
        resumedFromStart = false;
      } else if (handler != null) {
        handler.postDelayed(new Runnable() {
          public void run() {
            if (!isPaused) {
              onVerifiedResume();
            }
          }
        }, RESUME_DELAY);
      }
    }
  
    /**
     * Resumes the web view timers only if this activity paused them.
     */
    public void onVerifiedResume() {
      Log.d(TAG, "onVerifiedResume");
      if (webViewPaused) {
        webViewPaused = false;
        RenravelActivityBase.resumeWebViewTimers(webView);
      }
    }
  
    /**
     * Pauses the web view timers once per cycle and marks the activity paused so a pending delayed
     * resume is skipped.
     */
    @Override
    public void onPause() {
      Log.d(TAG, "onPause");
      if (!webViewPaused) {
        webViewPaused = true;
        RenravelActivityBase.pauseWebViewTimers(webView);
      }
      isPaused = true;
      super.onPause();
    }
  
    /**
     * Repeats the pause guard in case onStop is reached without the timers already paused.
     */
    @Override
    public void onStop() {
      Log.d(TAG, "onStop");
      if (!webViewPaused) {
        RenravelActivityBase.pauseWebViewTimers(webView);
        webViewPaused = true;
      }
      isPaused = true;
      super.onStop();
    }
  
    /**
     * Invokes a public no-argument WebView method by name through reflection; any failure,
     * including a missing method, is ignored.
     */
    static void callHiddenWebViewMethod(WebView webview, String name) {
      try {
        Method method = WebView.class.getMethod(name);
        method.invoke(webview);
      } catch (Exception e) {
        // ignored
      }
    }
  
    /**
     * Exchanges the verifier for an access token in the background and saves it in onPostExecute.
     * Exception callbacks come from doInBackground on the worker thread, which is why the
     * activity's listener posts to runOnUiThread. A TwitterException maps to onFailure and any
     * other exception to onCancel; the null token that follows triggers no second callback.
     */
    protected class OAuthVerifyTokenTask extends AsyncTask<Void, AccessToken, AccessToken> {
      private OAuthVerifyTokenTaskResultListener listener;
      private SharedPreferences sharedPreferences;
      private Twitter twitter;
      private String verifier;

      public OAuthVerifyTokenTask(Twitter twitter, SharedPreferences sharedPreferences, String verifier) {
        this.twitter = twitter;
        this.sharedPreferences = sharedPreferences;
        this.verifier = verifier;
      }

      public void setListener(OAuthVerifyTokenTaskResultListener listener) {
        this.listener = listener;
      }
      
      @Override
      protected AccessToken doInBackground(Void... params) {
        AccessToken accessToken = null;
        try {
          accessToken = twitter.getOAuthAccessToken(requestToken, verifier);
        } catch (TwitterException e) {
          if (listener != null) {
            listener.onFailure();
          }
        } catch (Exception e) {
          if (listener != null) {
            listener.onCancel();
          }
        }
        return accessToken;
      }
  
      @Override
      protected void onPostExecute(AccessToken accessToken) {
        // The token pair is committed before onSuccess so isAuthorized already sees it when the
        // listeners run their actions.
        if (accessToken != null) {
          Editor editor = sharedPreferences.edit();
          editor.putString(IEXTRA_OAUTH_TOKEN, accessToken.getToken());
          editor.putString("oauth_token_secret", accessToken.getTokenSecret());
          editor.commit();
          
          if (listener != null) {
            listener.onSuccess();
          }
        }
      }
    }
  
    /**
     * Callbacks from OAuthVerifyTokenTask; they may arrive on a background thread.
     */
    public static interface OAuthVerifyTokenTaskResultListener {
      public void onSuccess();
  
      public void onFailure();
  
      public void onCancel();
    }
  }
    
    /**
     * Requests a request token for the callback URL. On success it stores requestToken statically
     * and starts TwitterActivity; when the request fails, onFailure goes to every registered
     * listener.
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
        RequestToken oAuthRequestToken = null;
        try {
          oAuthRequestToken = twitter.getOAuthRequestToken(OAUTH_CALLBACK_URL);
        } catch (TwitterException e) {
          e.printStackTrace();
        }
        return oAuthRequestToken;
      }
  
      @Override
      protected void onPostExecute(RequestToken oAuthRequestToken) {
        if (oAuthRequestToken != null) {
          requestToken = oAuthRequestToken;
  
          Toast.makeText(context, "Please authorize this app!", Toast.LENGTH_LONG).show();
  
          Intent intent = new Intent(context, TwitterActivity.class);
          // FLAG_ACTIVITY_NEW_TASK lets the start succeed when context is not an Activity.
          intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
          context.startActivity(intent);
        } else {
          for (AuthListener authListener : authListeners) {
            authListener.onFailure();
          }
        }
      }
    }

    /**
     * Checks the stored credentials with a network call and reports through
     * VerifyCredentialsListener.
     */
    public class VerifyCredentialsTask extends AsyncTask<Void, User, User> {
      private Twitter twitter;
      private VerifyCredentialsListener listener;
      /**
       * Set when doInBackground has already called the listener, so onPostExecute does not report
       * the same failure a second time.
       */
      private boolean notified = false;
      
      public VerifyCredentialsTask(Twitter twitter) {
        this.twitter = twitter;
      }
      
      public void setListener(VerifyCredentialsListener listener) {
        this.listener = listener;
      }

      @Override
      protected User doInBackground(Void... params) {
        User user = null;
        try {
          user = twitter.verifyCredentials();
        } catch (TwitterException e) {
          notified = true;
          if (listener != null) {
            listener.onFailure();
          }
        } catch (Exception e) {
          notified = true;
          if (listener != null) {
            listener.onCancel();
          }
        }
        return user;
      }
      
      @Override
      protected void onPostExecute(User user) {
        if (user == null) {
          if (listener != null && !notified) {
            listener.onFailure();
          }
        } else {
          if (listener != null) {
            listener.onSuccess(user);
          }
        }
      }
      
    }
  }
}
