/*
 * Drives one content-hub screen. It builds two WebViews inside a supplied layout: one for hub
 * pages, and one as a full-screen YouTube player layer. From the SDK state it chooses whether to
 * show content or a status message. A host calls setParentActivity, and optionally
 * setContentHubURI or setContentHubTagOverrides, before onCreate, then forwards onPause, onResume,
 * onStop and onDestroy. State changes and download progress arrive through a local broadcast
 * receiver, which shows or hides messages and loads the hub once the state becomes Ready.
 * Page-load callbacks open and pause timed content sessions, and YouTube callbacks track playback;
 * both report metrics through the metrics manager.
 */
package com.renravel.zbim;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renravel.zbim.interfaces.ContenthubStatusUiDelegate;
import com.renravel.zbim.listeners.OnPageActionListener;
import com.renravel.zbim.listeners.OnScrollListener;
import com.renravel.zbim.model.ContentItem;
import com.renravel.zbim.model.YoutubeVideoSession;
import com.renravel.zbi.ZBi;
import com.renravel.zbi.utilities.ResourceUtility;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URI;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class handling the listing and details of a content item
 */
class ContentHub implements View.OnClickListener, YoutubeWebViewClient.YoutubeStatusEvent {
    /**
     * Resource names resolved at runtime through ResourceUtility: the button and chrome-bar names
     * in initializeUIElements and hideChromeBar, the layout name only in the log line in onCreate.
     */
    public static final String WEBVIEW_NAME = "com_renravel_zbim_webview";
    public static final String ACTIVITY_LAYOUT = "activity_content_hub";
    public static final String BUTTON_BACK_NAME = "com_renravel_zbim_back_button";
    public static final String BUTTON_CLOSE_NAME = "com_renravel_zbim_close_button";
    public static final String BUTTON_DONE_NAME = "com_renravel_zbim_done_button";
    public static final String CHROME_BAR_NAME  = "com_renravel_zbim_bottom_chrome_layout";

    private static final Logger logger = LoggerFactory.getLogger(ContentHub.class);
    /**
     * Ids read straight from R, unlike the name-based lookups above. The last three locate the
     * built-in message container, its text view and its progress bar.
     */
    public static final int CONTENTHUB_CONTAINER_ID = R.id.com_renravel_zbim_contenthub;
    private static final int CONTENTHUB_YOUTUBE_LAYER_ID = R.id.fullscreen_youtube_video;
    private static final int ERROR_MESSAGES_CONTAINER_ID = R.id.com_renravel_zbim_user_message_container;
    private static final int ERROR_MESSAGES_TEXTVIEW_ID = R.id.usermessage_text_message;
    private static final int ERROR_MESSAGES_PROGRESS_BAR_ID = R.id.usermessage_progressBar;
    /**
     * Constant holding the amount of time to wait, before navigating back to the previous webpage,
     * after a go back has been requested.
     */
    private static final int GOBACK_DELAY = 1000;

    /**
     * Player sources, compared with the source string passed to the YouTube callbacks and stored
     * in the session. Only the embedded player is blanked by onPause and closes the overlay when a
     * video ends.
     */
    protected static final String YOUTUBE_PLAYER_EMBEDDED = "youtube_video_player_embedded";
    protected static final String YOUTUBE_PLAYER_WEBVIEW = "youtube_video_player_webview";

    /**
     * Token in the player HTML that playYoutubeVideo replaces with the video id before loading the
     * page.
     */
    private static final String ZBIM_YOUTUBE_VIDEO_ID_PLACEHOLDER = "__YT_VIDEO_ID__";
    /**
     * Created and registered in onCreate, unregistered in onDestroy.
     */
    private LocalBroadcastReceiver broadcastReceiver;

    private View mLayoutView;
    private Context mAppContext;
    private boolean mIsFragment;
    private Button mBackButton;
    private Button mDoneButton;    
    private Button mCloseButton;
    private View mBottomChromeContainer;
    private ObservableWebView mWebView;
    private String hubUri;
    private RelativeLayout mLayoutUserMessageContainer;
    private RelativeLayout mContentHubWebViewContainer;
    private TextView mTextViewUserMessage;
    private ProgressBar mProgressBarDBDownloadProgress;
    /**
     * True while a delayed back navigation is pending, so repeated back presses within
     * GOBACK_DELAY schedule only one goBack on the WebView.
     */
    private boolean mGoBackRequestInProgress;
    /**
     * Set by every show-message path and cleared only by hideUserMessage. canGoBack and goBack
     * read it so that a back press dismisses a shown message instead of navigating.
     */
    private boolean mShowingUserMessage;
    private ZBiMInternal mZBiMInternal;
    private ContentHubWebViewClient mContentHubWebViewClient;
    /**
     * Used by loadHub only when no hub URI is set, and passed unchanged to getHubForTags, so it
     * may be null.
     */
    private String[] mTagOverrides;
    private OnPageActionListener mThirdPartyOnPageActionListener;
    private OnScrollListener mThirdPartyOnScrollListener;
    private Activity mParentActivity;
    /**
     * Created lazily by the first goBack, on that call's thread. onDestroy clears its pending
     * runnables.
     */
    private Handler mHandler;
    private YoutubeWebViewClient mYoutubeWebviewClient;
    private ObservableWebView mYoutubeWebView;
    private RelativeLayout mYoutubeContenthubLayer;
    /**
     * Views supplied by the status UI delegate. Each is created on first use and then kept in the
     * message container, so later show calls only toggle visibility.
     */
    private ViewGroup mViewGroupCustomError;
    private ViewGroup mViewGroupCustomProgressBar;
    private ViewGroup mViewGroupCustomCheckingContent;
    /**
     * Replaced by playYoutubeVideo and by reportVideoMetric. youtubeVideoStartEvent creates it if
     * still null; the end and progress callbacks expect it to exist.
     */
    private YoutubeVideoSession youtubeSession;


    /**
     * Must be called before onCreate, which builds both WebViews and looks up ZBiMInternal from
     * this activity.
     */
    protected void setParentActivity(Activity context) {
        mParentActivity = context;
    }

    /**
     * When non-null, loadHub loads this URI instead of looking up a hub by tags. loadHub then
     * rewrites it to the converted scheme, or clears it when conversion fails.
     */
    protected void setContentHubURI(String strUri) {
        hubUri = strUri;
    }

    protected void setContentHubTagOverrides(String[] tags){
        mTagOverrides = tags;
    }

    /* Varibles required for the metrics */
    private String mContentSessionId;
    /**
     * Copied from ZBiMInternal when a content session is created.
     * resumeCountingTimeForContentSession compares it with the current SDK session id to decide
     * whether to start a new content session.
     */
    private String mSDKSessionID;
    /**
     * Holds the active user id taken at session creation; it is reported as user_id.
     */
    private String mUserSessionID;
    private long mContentSessionStartTime;
    /**
     * Seconds accumulated over closed counting intervals only; an open interval is added on read
     * by getContentSessionDuration.
     */
    private long mContentSessionDuration;
    /**
     * Start, in seconds, of the open counting interval, or 0 while paused.
     * isCountingTimeForContentSession depends on 0 meaning no open interval.
     */
    private long mContentSessionIntervalStartTime;
    /**
     * Session total included in the last content_session_updated report, so each report's duration
     * field carries only the increment since then.
     */
    private long mContentSessionLastDurationReported;

    /**
     * Scroll listener used to intercept WebView specific event and trigger the relative interface
     * method.
     */
    protected ObservableWebView.OnScrollChangedCallback mWebViewScrollListener  = new ObservableWebView.OnScrollChangedCallback() {
                public void onScrollStarting(int l, int t) {
                    logger.debug("onScrollStarting :: HorizontalPos: {}; VerticalScrollPos: {}", l, t);
                    // Re-read on every event, so a listener set after onCreate through
                    // setThirdPartyOnScrollListener still receives events.
                    if (mThirdPartyOnScrollListener != null) {
                        mThirdPartyOnScrollListener.onScrollStarting(l, t);
                    }
                }

                public void onScroll(int l, int t) {
                    logger.debug("onScroll :: HorizontalPos: {}; VerticalScrollPos: {}", l, t);
                    if (mThirdPartyOnScrollListener != null) {
                        mThirdPartyOnScrollListener.onScroll(l, t);
                    }
                }

                public void onScrollEnding(int l, int t) {
                    logger.debug("onScrollEnding :: HorizontalPos: {}; VerticalScrollPos: {}", l, t);
                    if (mThirdPartyOnScrollListener != null) {
                        mThirdPartyOnScrollListener.onScrollEnding(l, t);
                    }
                }
    };

    /**
     * Page action listener used to intercept WebView specific event and trigger the relative interface
     * method.
     */
    protected OnPageActionListener pageActionListener = new OnPageActionListener() {
        @Override
        public void onReceivedError(WebView view, int errorCode,
                                    String description, String failingUrl) {
            logger.trace("onReceivedError: {}. Failing URL: {}", description, failingUrl);
            // Errors only pause timing. The session stays open, so a later successful page load in
            // onPageFinished resumes with the same session id.
            StateManager stateWatcher = mZBiMInternal.getStateManager();
            //If user has already viewed content, pause session.
            //If user has not yet viewed content, it means first load of content has already failed.
            //Will consider the session to start only when user can view content.
            if(stateWatcher.hasSet(ZBiMState.UIVisibleShowingContent)){
                pauseCountingTimeForContentSession();
            }
            // Internal bookkeeping runs before the third-party listener is called, so the listener
            // sees the session already paused.
            if (mThirdPartyOnPageActionListener != null) {
                mThirdPartyOnPageActionListener.onReceivedError(view, errorCode, description, failingUrl);
            }
        }

        @Override
        public void onPageStarted(WebView view, String url) {
            logger.trace("onPageStarted: {}", url);
            if (mThirdPartyOnPageActionListener != null) {
                mThirdPartyOnPageActionListener.onPageStarted(view, url);
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            logger.trace("onPageFinished: " + url);
            // Example: the first load finishes at t=500 with no open interval. A session starts at
            // 500 and a report with zero duration is sent, then the state is marked as showing
            // content below.
            if(!isCountingTimeForContentSession()){
                //Always create new session when page finishes loading, unless already counted. For scenario when
                //content hub goes from Error to showing content.
                createNewContentSession();
            }
            StateManager stateWatcher = mZBiMInternal.getStateManager();
            //If user has not yet viewed content, first content session started.
            if(!stateWatcher.hasSet(ZBiMState.UIVisibleShowingContent)){
                stateWatcher.set(ZBiMState.UIVisibleShowingContent);
                // This must follow the state set above, because resume throws when
                // UIVisibleShowingContent is not set. It returns without effect while an interval
                // is open, as it is just after createNewContentSession.
                resumeCountingTimeForContentSession();
            }
            if (mThirdPartyOnPageActionListener != null) {
                mThirdPartyOnPageActionListener.onPageFinished(view, url);
            }
        }

        // Neither message is sent, and the event is not forwarded to the third-party listener.
        @Override
        public void onFormResubmission(WebView view, Message dontResend, Message resend) {
        }

        @Override
        public void onLoadResource(WebView view, String url) {
            //no-op
        }
    };

    /**
     * Steps run in a fixed order: find the views, build and attach both WebViews, register the
     * broadcast receiver, act on the current state, and (for an activity only) apply the colour
     * scheme and set the content view. isFragment selects between the built-in chrome and no
     * chrome.
     */
    protected void onCreate(Bundle savedInstanceState, Intent i, Boolean isFragment, View layout) {


        mIsFragment = isFragment;
        mLayoutView = layout;
        mZBiMInternal = ZBiMInternal.getInstance(mParentActivity);
        mAppContext = layout.getContext().getApplicationContext();
        // The tag snapshot taken here is released in onDestroy through resetTagsSnapshotForUser.
        mZBiMInternal.getUserManager().createTagsSnapshotForUser(mZBiMInternal.getActiveUser());
        logger.trace("Resource id for layout of content hub is: {}", ResourceUtility.getLayoutByName(mParentActivity, ACTIVITY_LAYOUT));

        // Only the standalone activity gets the back, close and done buttons. In a fragment these
        // fields stay null and the chrome bar is hidden, which is why later button code checks
        // mIsFragment or null.
        if (!isFragment) {
            initializeUIElements();
        }else{
            hideChromeBar();
        }

        // These lookups must come before the state checks below, because the show and hide message
        // methods use these views.
        mLayoutUserMessageContainer = (RelativeLayout) mLayoutView.findViewById(ERROR_MESSAGES_CONTAINER_ID);
        mTextViewUserMessage = (TextView) mLayoutView.findViewById(ERROR_MESSAGES_TEXTVIEW_ID);
        mProgressBarDBDownloadProgress = (ProgressBar) mLayoutView.findViewById(ERROR_MESSAGES_PROGRESS_BAR_ID);
        mYoutubeContenthubLayer = (RelativeLayout) mLayoutView.findViewById(CONTENTHUB_YOUTUBE_LAYER_ID);

        // The player WebView needs JavaScript. On API 17 and later, media playback without a user
        // gesture lets the embedded player start without a tap.
        mYoutubeWebView = new ObservableWebView(mParentActivity);
        mYoutubeWebView.getSettings().setJavaScriptEnabled(true);
        mYoutubeWebView.setWebChromeClient(new WebChromeClient());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            mYoutubeWebView.getSettings().setMediaPlaybackRequiresUserGesture(false);
        }
        addZBi(mYoutubeWebView);
        RelativeLayout.LayoutParams relativeParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        mYoutubeContenthubLayer.addView(mYoutubeWebView, relativeParams);
        // The client reports start, progress and end events back to this object through the
        // YoutubeStatusEvent callbacks below.
        mYoutubeWebviewClient = new YoutubeWebViewClient(mYoutubeWebView);
        mYoutubeWebviewClient.setYoutubeStatusEventListener(this);
        mYoutubeWebView.setWebViewClient(mYoutubeWebviewClient);

        mWebView = new ObservableWebView(mParentActivity);
        mWebView.getSettings().setJavaScriptEnabled(true);
        // The hub WebView fills this placeholder; show-message paths hide it and hideUserMessage
        // shows it again.
        mContentHubWebViewContainer = (RelativeLayout) mLayoutView.findViewById(R.id.com_renravel_zbim_webview_placeholder);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        mContentHubWebViewContainer.addView(mWebView, params);

        mWebView.registerScrollChangedListener(mWebViewScrollListener);
        addZBi(mWebView);

        // pageActionListener receives the client's page events first, handles session timing, and
        // then forwards them to any third-party listener.
        mContentHubWebViewClient = new ContentHubWebViewClient(mWebView);
        //intercept relevant events for internal usage
        mContentHubWebViewClient.registerListener(pageActionListener);
        mWebView.setWebViewClient(mContentHubWebViewClient);
        mWebView.setWebChromeClient(new WebChromeClient());
        mContentHubWebViewClient.checkGooglePlayServices(mParentActivity);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
            // Remote WebView debugging is enabled for debug builds only.
            WebView.setWebContentsDebuggingEnabled(BuildConfig.DEBUG);
        }

        // One-time cache clear: the flag is reset right after, so only the next hub created after
        // the flag is set clears the WebView cache, including disk files.
        if (mZBiMInternal.getContentManager().getMustClearCache()) {
            mWebView.clearCache(true);
            mZBiMInternal.getContentManager().setMustClearCache(false);
        }

        // Registered before the state is read below, so a state change broadcast after this point
        // still reaches the receiver.
        broadcastReceiver = new LocalBroadcastReceiver(this);

        IntentFilter intentFilter = new IntentFilter("com.renravel.zbim.action_navigate_to_link");
        intentFilter.addAction("com.renravel.zbim.action.stateChanged");
        intentFilter.addAction("com.renravel.zbim.action.downloadProgressChanged");

        LocalBroadcastManager.getInstance(mAppContext).registerReceiver(broadcastReceiver, intentFilter);

        // Only the first matching state is acted on, in the order Ready, MissingDB, DownloadingDB,
        // DownloadingDBConfig. With none of them set, the message container and WebView keep their
        // initial visibility from the layout.
        StateManager stateWatcher = mZBiMInternal.getStateManager();
        if (stateWatcher.hasSet(ZBiMState.Ready)) {
            logger.trace("About to load content.");
            // The database is opened before loadHub, which resolves the hub through the content
            // manager.
            mZBiMInternal.getContentManager().openDB(mParentActivity);
            hideUserMessage();
            loadHub();
        } else if (stateWatcher.hasSet(ZBiMState.MissingDB)) {
            logger.error("No content found.");
            // In this path the error state is set and the message is shown directly; the
            // receiver's MissingDB branch only sets the state.
            stateWatcher.set(ZBiMState.UIVisibleShowingError);
            showErrorUserMessage(R.string.error_usermessage_no_content_found);
        } else if (stateWatcher.hasSet(ZBiMState.DownloadingDB)) {
            logger.trace("New content is currently being downloaded.");
            showDownloadProgressUserMessage();
        } else if (stateWatcher.hasSet(ZBiMState.DownloadingDBConfig)) {
            logger.trace("Checking if new content is available.");
            showCheckingForContentUserMessage();
        }

        if (!isFragment) {
            // The colour scheme is applied to the built-in chrome only. mBottomChromeContainer and
            // the three buttons are used here without null checks, so the standalone layout must
            // contain them.
            switch (mZBiMInternal.getColorScheme()) {
                case Dark:
                    mParentActivity.setTheme(R.style.com_renravel_zbim_black);
                    mBottomChromeContainer.setBackgroundColor(Color.BLACK);
                    mCloseButton.setBackgroundResource(R.drawable.com_renravel_zbim_close_states_black);
                    mBackButton.setBackgroundResource(R.drawable.com_renravel_zbim_back_states_black);
                    mDoneButton.setBackgroundResource(R.drawable.com_renravel_zbim_done_states_black);
                    break;
                case Light:
                    mParentActivity.setTheme(R.style.com_renravel_zbim_white);
                    mBottomChromeContainer.setBackgroundColor(Color.WHITE);
                    mCloseButton.setBackgroundResource(R.drawable.com_renravel_zbim_close_states_white);
                    mBackButton.setBackgroundResource(R.drawable.com_renravel_zbim_back_states_white);
                    mDoneButton.setBackgroundResource(R.drawable.com_renravel_zbim_done_states_white);
                    break;
                default:
                    break;
            }
            // After setTheme, so the colour scheme's theme reaches the window.
            mParentActivity.setContentView(mLayoutView);
        }

        // Marks the spinner state while a config or DB download runs and content is not ready. For
        // example, states {DownloadingDB} give UIVisibleShowingSpinner, while {DownloadingDB,
        // Ready} do not.
        if (stateWatcher.containsAny(EnumSet.of(ZBiMState.DownloadingDBConfig, ZBiMState.DownloadingDB)) &&
                !stateWatcher.hasSet(ZBiMState.Ready)) {
            stateWatcher.set(ZBiMState.UIVisibleShowingSpinner);
        }
        // Runs on every creation, whatever the current state.
        mZBiMInternal.getContentManager().refreshContentDBConfiguration(mZBiMInternal.getContext());
    }

    /**
     * Colours only the built-in text view and container. The default branch leaves the layout's
     * own colours unchanged.
     */
    private void setUserMessageColor(){
        switch (ZBiMInternal.getInstance(mAppContext).getColorScheme()) {
            case Dark:
                mTextViewUserMessage.setTextColor(Color.WHITE);
                mLayoutUserMessageContainer.setBackgroundColor(Color.BLACK);
                break;
            case Light:
                mTextViewUserMessage.setTextColor(Color.BLACK);
                mLayoutUserMessageContainer.setBackgroundColor(Color.WHITE);
                break;
            default:
        }
    }

    /**
     * Without a delegate, the built-in text is shown. With one, the other status views, the
     * built-in bar and text, and the WebView container are hidden, and the delegate's checking
     * view is shown; it is built and attached only on the first call.
     */
    private void showCheckingForContentUserMessage() {
        ContenthubStatusUiDelegate uiDelegate = mZBiMInternal.getContenthubStatusUiDelegate();

        mShowingUserMessage = true;
        if(uiDelegate == null){
            showUserMessage(R.string.notification_usermessage_checking_new_content);
        } else {
            mContentHubWebViewContainer.setVisibility(View.GONE);
            if( mViewGroupCustomError != null){
                mViewGroupCustomError.setVisibility(View.GONE);
            }
            if( mViewGroupCustomProgressBar != null) {
                mViewGroupCustomProgressBar.setVisibility(View.GONE);
            }
            mProgressBarDBDownloadProgress.setVisibility(View.GONE);
            mTextViewUserMessage.setVisibility(View.GONE);
            if( mViewGroupCustomCheckingContent == null) {

                mViewGroupCustomCheckingContent = uiDelegate.getCheckingForContentView(
                        mZBiMInternal.getContext().getString(R.string.notification_usermessage_checking_new_content),
                        mLayoutUserMessageContainer);
                mLayoutUserMessageContainer.addView(mViewGroupCustomCheckingContent);
            }

            mViewGroupCustomCheckingContent.setVisibility(View.VISIBLE);
            mLayoutUserMessageContainer.setVisibility(View.VISIBLE);

        }
    }

    /**
     * The delegate's error view is built once, with the text of the first idString. Later calls,
     * even with another message id, only make that view visible again.
     */
    private void showErrorUserMessage(Integer idString){
        ContenthubStatusUiDelegate uiDelegate = mZBiMInternal.getContenthubStatusUiDelegate();

        mShowingUserMessage = true;
        if(uiDelegate == null) {
            showUserMessage(idString);
        } else {
            mContentHubWebViewContainer.setVisibility(View.GONE);
            if(mViewGroupCustomCheckingContent != null) {
                mViewGroupCustomCheckingContent.setVisibility(View.GONE);
            }
            if(mViewGroupCustomProgressBar != null){
                mViewGroupCustomProgressBar.setVisibility(View.GONE);
            }
            mProgressBarDBDownloadProgress.setVisibility(View.GONE);
            mTextViewUserMessage.setVisibility(View.GONE);
            if(mViewGroupCustomError == null) {
                mViewGroupCustomError = uiDelegate.getErrorView(
                        mZBiMInternal.getContext().getString(idString),
                        mLayoutUserMessageContainer);
                mLayoutUserMessageContainer.addView(mViewGroupCustomError);
            }

            mViewGroupCustomError.setVisibility(View.VISIBLE);
            mLayoutUserMessageContainer.setVisibility(View.VISIBLE);

        }
    }

    /**
     * Without a delegate, the built-in text and progress bar are shown, and progress values then
     * arrive through the receiver's downloadProgressChanged branch. The delegate's view gets no
     * text here, only later downloadProgress calls.
     */
    private void showDownloadProgressUserMessage(){
        ContenthubStatusUiDelegate uiDelegate = mZBiMInternal.getContenthubStatusUiDelegate();

        mShowingUserMessage = true;
        if(uiDelegate == null) {
            showUserMessage(R.string.notification_usermessage_new_content_downloading);
            showUserMessageProgressBar();
        } else {
            mContentHubWebViewContainer.setVisibility(View.GONE);
            if(mViewGroupCustomCheckingContent != null) {
                mViewGroupCustomCheckingContent.setVisibility(View.GONE);
            }
            if( mViewGroupCustomError != null){
                mViewGroupCustomError.setVisibility(View.GONE);
            }
            mProgressBarDBDownloadProgress.setVisibility(View.GONE);
            mTextViewUserMessage.setVisibility(View.GONE);

            if(mViewGroupCustomProgressBar == null) {
                mViewGroupCustomProgressBar = uiDelegate.getDownloadProgressView(mLayoutUserMessageContainer);
                mLayoutUserMessageContainer.addView(mViewGroupCustomProgressBar);
            }

            mViewGroupCustomProgressBar.setVisibility(View.VISIBLE);
            mLayoutUserMessageContainer.setVisibility(View.VISIBLE);

        }
    }

    /**
     * Unlike the delegate paths, this does not hide the WebView container or other status views.
     * It only sets the colours, the text and the container's visibility.
     */
    private void showUserMessage(Integer idString){
        setUserMessageColor();
        mLayoutUserMessageContainer.setVisibility(View.VISIBLE);
        mTextViewUserMessage.setText(idString);
        mShowingUserMessage = true;
    }

    /**
     * INVISIBLE keeps the container's space in the layout, and any delegate views stay attached
     * inside it. Clearing the flag makes canGoBack depend on WebView history again.
     */
    private void hideUserMessage(){
        mLayoutUserMessageContainer.setVisibility(View.INVISIBLE);
        mContentHubWebViewContainer.setVisibility(View.VISIBLE);
        mShowingUserMessage = false;
    }

    /**
     * Used only together with showUserMessage in the built-in download path; the bar's value comes
     * from the receiver.
     */
    private void showUserMessageProgressBar(){
        setUserMessageColor();
        mProgressBarDBDownloadProgress.setVisibility(View.VISIBLE);
        mLayoutUserMessageContainer.setVisibility(View.VISIBLE);
    }

    protected boolean isShowingUserMessage(){
        return mShowingUserMessage;
    }

    /**
     * Only the embedded player is blanked, but the session is stopped for either player.
     * pauseTimers is a process-wide WebView call, so it pauses JavaScript timers in every WebView,
     * not just these two.
     */
    protected void onPause() {
        if (youtubeSession != null && youtubeSession.videoPlaying()) {
            logger.debug("Video playback stopped");
            if (YOUTUBE_PLAYER_EMBEDDED.equals(youtubeSession.getVideoPlayer())) {
                stopYoutubeVideo();
            }
            youtubeSession.stopSession();
        }

        if (mWebView != null) {
            mWebView.pauseTimers();
            mWebView.onPause();
        }

        if (mYoutubeWebView != null) {
            mYoutubeWebView.pauseTimers();
            mYoutubeWebView.onPause();
        }
    }

    protected void onResume() {
        // The client resumes before the WebViews restart their timers. The video session restarts
        // only if it still reports a video playing.
        mContentHubWebViewClient.onResume();
        if (mWebView != null) {
            mWebView.resumeTimers();
            mWebView.onResume();
        }
        if (mYoutubeWebView != null) {
            mYoutubeWebView.onResume();
            mYoutubeWebView.resumeTimers();
        }

        if (youtubeSession != null && youtubeSession.videoPlaying()) {
            youtubeSession.startSession();
        }
    }

    protected void onStop() {
        // Only the WebView client is notified; the WebViews keep their state until onPause or
        // onDestroy.
        mContentHubWebViewClient.onStop();
    }

    /**
     * Shared by the done button and by the end of an embedded video. It restores the back and
     * close buttons and fixes orientation with NOSENSOR, reversing what playYoutubeVideo set. No
     * metric is reported here.
     */
    private void pressedVideoDoneButton(){
        logger.debug("Video playback stopped");
        mYoutubeContenthubLayer.setVisibility(View.GONE);
        stopYoutubeVideo();
        //the built-in buttons only exist when not hosted in a fragment
        if(!mIsFragment){
            mBackButton.setVisibility(View.VISIBLE);
            mCloseButton.setVisibility(View.VISIBLE);
            mDoneButton.setVisibility(View.GONE);
        }
        mParentActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
    }

    protected void stopYoutubeVideo(){
        // Posted to the player WebView so it runs on the UI thread. Loading about:blank unloads
        // the player page, which ends playback. Pending input events are cancelled only on API 19
        // and later, where that method exists.
        mYoutubeWebView.post(new Runnable() {
            @Override
            @TargetApi(Build.VERSION_CODES.KITKAT)
            public void run() {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    mYoutubeWebView.cancelPendingInputEvents();
                }
                mYoutubeWebView.loadUrl("about:blank");
            }
        });

    }

    /**
     * Any earlier session object is replaced, so a session that was not reported is discarded. url
     * must parse as a URI, because URI.create throws IllegalArgumentException otherwise; it
     * selects the player HTML read through getContentItemSync.
     */
    protected void playYoutubeVideo(String youtubeId, String url){
        youtubeSession = new YoutubeVideoSession();
        youtubeSession.setVideoId(youtubeId);

        final URI youtubePlayerURI = URI.create(url);
        // Lets the device rotate while the video plays; pressedVideoDoneButton switches back to
        // NOSENSOR.
        mParentActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        // The layer changes and the synchronous content read run later on the UI thread, through
        // the layer's message queue.
        mYoutubeContenthubLayer.post(new Runnable() {
            @Override
            public void run() {
                mYoutubeContenthubLayer.setVisibility(View.VISIBLE);
                mYoutubeWebView.setVerticalScrollBarEnabled(false);
                mYoutubeWebView.setHorizontalScrollBarEnabled(false);
                if(!mIsFragment){
                    mBackButton.setVisibility(View.GONE);
                    mCloseButton.setVisibility(View.GONE);
                    mDoneButton.setVisibility(View.VISIBLE);
                    }
                ContentItem content = mZBiMInternal.getContentManager().getContentItemSync(youtubePlayerURI);
                String youtubeHTML;
                try {
                    youtubeHTML = new String(content.getContent(), "UTF-8");
                } catch(UnsupportedEncodingException e) {

                    //if we can't decode the html from the db,
                    //let's use a hardcoded one
                    final String ZBIM_YOUTUBE_VIDEO_EMBEDDED_URL = "http://www.youtube.com/embed/";
                    StringBuilder strbytHTML = new StringBuilder();
                    strbytHTML.append("<html><head></head><body>");
                    strbytHTML.append("<iframe width=\"100%\" height=\"100%\" src=\"").append(ZBIM_YOUTUBE_VIDEO_EMBEDDED_URL).append(ZBIM_YOUTUBE_VIDEO_ID_PLACEHOLDER);
                    strbytHTML.append("?rel=0&origin=youtube.com\" frameborder=\"0\" ");
                    strbytHTML.append("allowfullscreen></iframe>");
                    strbytHTML.append("</body></html>");

                    youtubeHTML = strbytHTML.toString();
                }
                // Every occurrence of the placeholder, in stored or fallback HTML, becomes the
                // video id. For example, with id abc the fallback iframe src ends in
                // /embed/abc?rel=0&origin=youtube.com.
                youtubeHTML = youtubeHTML.replaceAll(ZBIM_YOUTUBE_VIDEO_ID_PLACEHOLDER, youtubeSession.getVideoId());

                // Loading with a youtube.com base URL gives the page that origin instead of a
                // data: origin.
                mYoutubeWebView.loadDataWithBaseURL("http://www.youtube.com", youtubeHTML, "text/html", "UTF-8", null);
            }
        });
    }

    /**
     * callback method when the youtube video has finished playing
     */
    @Override
    public void youtubeVideoEndEvent(String source){
        // Expects youtubeSession to exist already, from playYoutubeVideo or
        // youtubeVideoStartEvent.
        logger.debug("Video playback ended");
        youtubeSession.setVideoPlaying(false);
        youtubeSession.stopSession();

        // Only the embedded player's end closes the overlay, as the done button would; the other
        // player source leaves the screen as it is.
        if(source != null && YOUTUBE_PLAYER_EMBEDDED.equals(source)){
            pressedVideoDoneButton();
        }
        // A session with no elapsed time is not reported, and its object is kept. Otherwise
        // reportVideoMetric sends video_consumed and replaces the session.
        if (youtubeSession.getElapsedTime() > 0) {
            reportVideoMetric(youtubeSession);
        }
    }

    @Override
    public void youtubeProgressEvent(String source, Integer progress){
      logger.debug("Video progress = {}%", progress);
      // Stores the latest value only; the value held at the end event becomes percent_complete in
      // reportVideoMetric.
      youtubeSession.setProgress(progress);
    }

    @Override
    public void youtubeVideoStartEvent(String source, String videoId){
      logger.debug("youtubeVideoStartEvent()... ID:{}", videoId);

      //no session exists yet when playback was not started through playYoutubeVideo
      if(youtubeSession == null)
        youtubeSession = new YoutubeVideoSession();

      // Overwrites the player and id set by playYoutubeVideo with the values reported by the page.
      youtubeSession.setVideoPlayer(source);
      youtubeSession.setVideoId(videoId);
      youtubeSession.setVideoPlaying(true);
      youtubeSession.startSession();

      HashMap<String, Object> metricAttributes = new HashMap<>();
      // start_time and timestamp both hold the current time in seconds. sdk_session_id and
      // content_session_id are null until a content session has been created.
      metricAttributes.put("start_time", Long.toString(Utilities.currentTimeSecs()));
      metricAttributes.put("timestamp", Long.toString(Utilities.currentTimeSecs()));
      metricAttributes.put("sdk_session_id", mSDKSessionID);
      metricAttributes.put("user_session_id", mZBiMInternal.getUserManager().getActiveUserSessionID());
      metricAttributes.put("content_session_id", getContentSessionID());
      metricAttributes.put("user_id", mZBiMInternal.getUserManager().getActiveUserID());
      // A null id is sent as an empty string; the session itself keeps the null.
      metricAttributes.put("video_id", videoId == null ? "" : videoId);

      mZBiMInternal.getMetricsManager().reportMetric("video_started", metricAttributes);
    }

    /**
     * Two paths: an explicit hubUri is converted to a supported scheme and loaded directly.
     * Otherwise the hub is looked up by mTagOverrides, asynchronously, and loaded in the callback.
     */
    protected void loadHub() {
        final ContentManager contentManager = mZBiMInternal.getContentManager();

        if (hubUri != null) {
            URI hubUriValidScheme = contentManager.convertToValidScheme(URI.create(hubUri));
            if (hubUriValidScheme != null) {
                hubUri = hubUriValidScheme.toString();
                mWebView.loadUrl(hubUri);
            } else {
                showErrorUserMessage(R.string.error_usermessage_visible_error);
                // Clearing the URI means the next loadHub call, for example on a Ready broadcast,
                // falls back to the tag lookup.
                hubUri = null;
            }
        } else {
            contentManager.getHubForTags(mTagOverrides, new DatabaseQueryResultListener() {
                @Override
                public void onSuccess(Object result) {
                    StateManager stateWatcher = mZBiMInternal.getStateManager();
                    if (result != null) {
                        hubUri = result.toString();
                        mWebView.loadUrl(hubUri);
                    } else {
                        // With no matching hub, timing is paused only if content was showing. The
                        // error state is then set; the receiver shows the error view when a
                        // stateChanged intent carries UIVisibleShowingError.
                        if(stateWatcher.hasSet(ZBiMState.UIVisibleShowingContent)){
                            pauseCountingTimeForContentSession();
                        }
                        stateWatcher.set(ZBiMState.UIVisibleShowingError);
                    }
                }

                @Override
                public void onFailure() {
                    StateManager stateWatcher = mZBiMInternal.getStateManager();
                    // Unlike the null-result path, failure sets the error state without pausing
                    // the content-session timer.
                    stateWatcher.set(ZBiMState.UIVisibleShowingError);
                    logger.error("{}Failed loading hub content. No hub found matching tags: {}.",
                            "com.renravel.zbim.public_log", mTagOverrides);
                }
            });
        }
    }

    protected void addZBi (ObservableWebView webView) {
        // onCreate calls this for both WebViews before their WebViewClients are set.
        ZBi.getInstance().setup(webView);
    }

    protected void setThirdPartyOnPageActionListener(OnPageActionListener listener) {
        // Read on each page event, so it may be set or replaced after onCreate.
        mThirdPartyOnPageActionListener = listener;
    }

    protected void setThirdPartyOnScrollListener(OnScrollListener listener) {
        mThirdPartyOnScrollListener = listener;
    }


    /**
     * Does nothing in a fragment, where mBackButton is null. Otherwise the check runs on the UI
     * thread, where WebView methods such as canGoBack must be called.
     */
    protected void enableDisableNavigationButtons() {
        if (mBackButton != null) {
            mParentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mBackButton.setEnabled(mWebView.canGoBack());
                }
            });
        }
    }

    protected void initializeUIElements() {
        // Each button is optional in the layout; a click listener is set only on buttons that are
        // found.
        mBackButton = (Button) mLayoutView.findViewById(ResourceUtility.getIdByName(mParentActivity, BUTTON_BACK_NAME));
        if (mBackButton != null) {
            mBackButton.setOnClickListener(this);
        }

        mCloseButton = (Button) mLayoutView.findViewById(ResourceUtility.getIdByName(mParentActivity, BUTTON_CLOSE_NAME));
        if (mCloseButton != null) {
            mCloseButton.setOnClickListener(this);
        }

        mDoneButton = (Button) mLayoutView.findViewById(ResourceUtility.getIdByName(mParentActivity, BUTTON_DONE_NAME));
        if(mDoneButton != null){
            mDoneButton.setOnClickListener(this);
        }

        //always get a reference to the bottom container bar for color changes
        //even if it has not been passed in a built-in button
        mBottomChromeContainer = mLayoutView.findViewById(ResourceUtility.getIdByName(mParentActivity, CHROME_BAR_NAME));
    }
    protected void hideChromeBar(){
        // Used in fragment mode, where the button fields are never set.
        View chromeBar = (View) mLayoutView.findViewById(ResourceUtility.getIdByName(mParentActivity, CHROME_BAR_NAME));
        if(chromeBar != null){
            chromeBar.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View view) {
        // Back and done are exclusive; close is checked on its own, and since the buttons are
        // distinct views only one branch can match a click.
        if (view == mBackButton) {
            goBack();
        }
        else if(view == mDoneButton){
            pressedVideoDoneButton();
        }

        if (view == mCloseButton){
            // A registered close listener replaces the default of finishing the parent activity.
            if (mZBiMInternal.getContentHubCloseListener() != null) {
                mZBiMInternal.getContentHubCloseListener().ContentHubClose(mParentActivity);
            } else {
                mParentActivity.finish();
            }
        }
    }

    /*
    * Verifies whether we are currently showing a user message and if we can navigate back using the webview
    */
    protected boolean canGoBack() {
        // Example: the first page failed and an error message is shown, getUrl is non-null and
        // there is no history. canGoBack returns true, so goBack hides the message instead of
        // closing the hub.
        boolean bCanGoBack = false;
        if (mWebView != null) {
            if (mWebView.canGoBack()) {
                bCanGoBack = true;
            } else if (mWebView.getUrl() != null && isShowingUserMessage() == true) {//support for when showing user message when loading first page
                bCanGoBack = true;
            }
        }

        return bCanGoBack;
    }

    protected void goBack() {
        // Three outcomes: hide a shown message, schedule a delayed WebView back, or close the hub
        // through the close listener or finish().
        if (canGoBack()) {
            //check if we currently showing a user message
            if (isShowingUserMessage()) {
                hideUserMessage();
            } else {
                // Outstanding external asset requests are cancelled first, so that by the time the
                // delayed check runs they are expected to have finished.
                mContentHubWebViewClient.cancelOutstandingExternalAssetRequests();
                if (!mGoBackRequestInProgress) {
                    mGoBackRequestInProgress = true;

                    // Handler() binds to the looper of the creating thread, so the first goBack
                    // must run on a looper thread, as it does when called from onClick.
                    if (mHandler == null)
                        mHandler = new Handler();

                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Runs GOBACK_DELAY (1000 ms) later. Navigation is skipped if requests
                            // are still outstanding, and the flag is cleared either way so the
                            // next press can schedule again.
                            if (!mContentHubWebViewClient.externalAssetRequestsOutstanding())
                                mWebView.goBack();
                            else
                                logger.info("Ignoring goBack call, because # of outstanding external assets' requests is greater than 0.");

                            mGoBackRequestInProgress = false;
                        }
                    }, GOBACK_DELAY);
                }
            }
        } else {
            if (mZBiMInternal.getContentHubCloseListener() != null) {
                mZBiMInternal.getContentHubCloseListener().ContentHubClose(mParentActivity);
            } else {
                mParentActivity.finish();
            }
        }
    }

    /**
     * Order matters here: pending runnables are removed before the WebViews are destroyed, and the
     * final session report is sent before the UI states are reset.
     */
    protected void onDestroy() {
        //check state watcher to enforce some rules
        StateManager stateWatcher = mZBiMInternal.getStateManager();

        // Pairs with createTagsSnapshotForUser in onCreate.
        mZBiMInternal.getUserManager().resetTagsSnapshotForUser(mZBiMInternal.getActiveUser());
        //remove the previous references just to be safe
        if (mHandler != null) {
            // Drops a pending back navigation so that it cannot touch a destroyed WebView.
            mHandler.removeCallbacksAndMessages(null);
        }
        if (mWebView != null) {
            mWebView.destroy();
            // After this, getWebView returns null.
            mWebView = null;
        }
        if (mYoutubeWebView != null) {
            // The player WebView is detached from its layer before destroy.
            mYoutubeContenthubLayer.removeView(mYoutubeWebView);
            mYoutubeWebView.destroy();
        }

        if (BuildConfig.DEBUG) {
            // Debug builds fail fast if the SDK was never initialised.
            if (stateWatcher.containsOnly(ZBiMState.Uninitialized)) {
                final String assertMsg = "ZBIM_ASSERT: Calling internal method on an uninitialized SDK";
                throw new RuntimeException(assertMsg);
            }
        }

        if (mZBiMInternal.getContentManager().getDatabase() != null) {
            mZBiMInternal.getContentManager().closeDB();
        }
        // The final report includes any still-open interval, because getContentSessionDuration
        // adds it on read.
        if (mContentSessionId != null && !mContentSessionId.isEmpty()) {
            reportContentSessionUpdatedMetric();
        }

        // Clearing these lets the next hub's first onPageFinished set UIVisibleShowingContent
        // again and start timing.
        if(stateWatcher.hasSet(ZBiMState.UIVisibleShowingContent)){
            stateWatcher.reset(ZBiMState.UIVisibleShowingContent);
        }
        if(stateWatcher.hasSet(ZBiMState.UIVisibleShowingError)){
            stateWatcher.reset(ZBiMState.UIVisibleShowingError);
        }
        if(stateWatcher.hasSet(ZBiMState.UIVisibleShowingSpinner)){
            stateWatcher.reset(ZBiMState.UIVisibleShowingSpinner);
        }
        if(mWebView != null){
            mWebView.unregisterScrollChangedListener(mWebViewScrollListener);
        }

        LocalBroadcastManager.getInstance(mAppContext).unregisterReceiver(broadcastReceiver);

        // Stored as seconds, as a string.
        Utilities.storeInSharedPreferences(mAppContext, "lastUsedTimestamp",
                String.valueOf(Utilities.currentTimeSecs()));
    }

    protected WebView getWebView() {
        return mWebView;
    }

    protected ContentHubWebViewClient getWebViewClient() {
        return mContentHubWebViewClient;
    }

    protected String getContentHubUrl() {
        return hubUri;
    }

    /**
     * A static nested class holding only a weak reference, so a registered receiver does not keep
     * a destroyed hub alive.
     */
    public static class LocalBroadcastReceiver extends BroadcastReceiver {

        private static org.slf4j.Logger logger = org.slf4j.LoggerFactory.getLogger(LocalBroadcastReceiver.class);

        private WeakReference<ContentHub> contentHubRef;

        public LocalBroadcastReceiver(ContentHub contentHub){
            contentHubRef = new WeakReference<>(contentHub);
        }

        @Override
        public void onReceive(Context context, Intent intent) {

            final ContentHub contentHub = contentHubRef.get();
            if(contentHub == null){
                // Once the hub has been collected, the first intent to arrive unregisters the
                // receiver.
                LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
            } else {
                final String action = intent.getAction();
                logger.debug("Received new Intent:{}", action);
                if ("com.renravel.zbim.action.stateChanged".equals(action)) {
                    // Intents without the stateSet extra are ignored.
                    if (intent.getExtras().containsKey("com.renravel.zbim.actionExtras.stateSet")) {
                        ZBiMState newState = (ZBiMState) intent.getExtras().get("com.renravel.zbim.actionExtras.stateSet");
                        StateManager stateWatcher = contentHub.mZBiMInternal.getStateManager();
                        // Only the first matching branch runs. DownloadingDB and
                        // DownloadingDBConfig are ignored once Ready is set, and
                        // PilotProgramRemoved is ignored while content is showing.
                        if (newState.equals(ZBiMState.Ready)) {
                            logger.trace("About to load content.");
                            contentHub.hideUserMessage();
                            // The database is opened only if needed, so a repeated Ready broadcast
                            // still reloads the hub without opening it twice.
                            if (!contentHub.mZBiMInternal.getContentManager().isDBOpened()) {
                                contentHub.mZBiMInternal.getContentManager().openDB(context);
                            }
                            contentHub.loadHub();

                        } else if (newState.equals(ZBiMState.MissingDB)) {
                            logger.error("No content found.");
                            // Only the state is set; the message is shown by the
                            // UIVisibleShowingError branch if that state change is broadcast as
                            // well.
                            stateWatcher.set(ZBiMState.UIVisibleShowingError);
                        } else if (newState.equals(ZBiMState.UIVisibleShowingError)) {
                            logger.error("Showing error.");
                            contentHub.showErrorUserMessage(R.string.error_usermessage_no_content_found);
                        } else if (newState.equals(ZBiMState.DownloadingDB) && !stateWatcher.hasSet(ZBiMState.Ready)) {
                            logger.trace("New content is currently being downloaded.");
                            contentHub.showDownloadProgressUserMessage();
                        } else if (newState.equals(ZBiMState.UIVisibleShowingContent)){
                            logger.trace("Showing content.");
                            contentHub.hideUserMessage();
                        } else if (newState.equals(ZBiMState.PilotProgramRemoved)
                                && !stateWatcher.hasSet(ZBiMState.UIVisibleShowingContent)){
                            logger.error("Thank you for participating in our pilot program.");
                            contentHub.showUserMessage(R.string.notification_usermessage_pilot_program);
                        } else if (newState.equals(ZBiMState.DownloadingDBConfig)
                                && !stateWatcher.hasSet(ZBiMState.Ready)) {
                            logger.trace("Checking if new content is available.");
                            contentHub.showCheckingForContentUserMessage();
                        }
                    }
                } else if ("com.renravel.zbim.action.downloadProgressChanged".equals(action)) {
                    // Bundle.getInt returns 0 when the extra is missing, so such an intent resets
                    // the bar to 0.
                    final Integer progress = intent.getExtras().getInt("com.renravel.zbim.actionExtras.downloadProgressChanged");
                    logger.trace("download progress : " + progress.toString());
                    if (progress != null) {
                        final ContenthubStatusUiDelegate uiDelegate = contentHub.mZBiMInternal.getContenthubStatusUiDelegate();
                        if(uiDelegate == null){
                            // Posted so the progress bar is updated on its UI thread.
                            contentHub.mProgressBarDBDownloadProgress.post(new Runnable() {
                                @Override
                                public void run() {
                                    contentHub.mProgressBarDBDownloadProgress.setProgress(progress);
                                }
                            });
                        } else {
                            // With a delegate whose progress view has not been created yet, the
                            // update is dropped.
                            if( contentHub.mViewGroupCustomProgressBar != null){
                                contentHub.mViewGroupCustomProgressBar.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        uiDelegate.downloadProgress(progress);
                                    }
                                });
                            }
                        }
                    }
                }
            }
        }
    }

    protected Activity getParentActivity(){
        return mParentActivity;

    }

    /* Start of Metrics Code */

    /**
     * Returns the time spent showing content in the current content session, excluding paused intervals.
     */
    protected long getContentSessionDuration(){

        if (isCountingTimeForContentSession()) {
            //content session in progress

            return mContentSessionDuration + Utilities.currentTimeSecs() - mContentSessionIntervalStartTime;
        } else {
            return mContentSessionDuration;
        }

    }

    /**
     * This resumes the timer to keep track of expired time of the current content session.
     */
    protected void resumeCountingTimeForContentSession(){

        // A content session must exist; this is what guarantees mSDKSessionID is set for the
        // comparison below.
        if (mContentSessionId != null && !isCountingTimeForContentSession()) {
            mContentHubWebViewClient.resumeCountingTimeForContentConsumed();

            //check user state
            StateManager stateWatcher = mZBiMInternal.getStateManager();
            // The caller must set UIVisibleShowingContent before resuming, as onPageFinished does.
            if(!stateWatcher.hasSet(ZBiMState.UIVisibleShowingContent)){
                throw new RuntimeException("Attempting to start an interval " +
                        "tracking time spent showing content in hub, but hub is not in a " +
                        "showing-content state.");
            }

            mContentSessionIntervalStartTime = Utilities.currentTimeSecs();
            logger.debug("Resumed counting time for content session.");

            // If the SDK session changed, the old session gets a final report, and
            // createNewContentSession starts a new id with a zero-duration report.
            if (!mSDKSessionID.equals(mZBiMInternal.getSDKSessionID())) {
                //create a new content session
                reportContentSessionUpdatedMetric();
                createNewContentSession();
            }
        }
    }
    /**
     * Example: an interval opened at 1000 and paused at 1045, with 30 seconds already closed,
     * gives a total of 75, and the interval start becomes 0.
     */
    protected void pauseCountingTimeForContentSession(){
        if (isCountingTimeForContentSession()) {
            mContentHubWebViewClient.pauseCountingTimeForContentConsumed();
            mContentSessionDuration = mContentSessionDuration + (Utilities.currentTimeSecs() - mContentSessionIntervalStartTime);
            mContentSessionIntervalStartTime = 0;
            logger.debug("Paused counting time for content session.");
        }
    }
    private boolean isCountingTimeForContentSession(){
        //there is an open interval of time that is not yet included in
        //mContentSessionDuration
        return mContentSessionIntervalStartTime > 0;
    }

    /**
     * Counting starts at once, and the report sent at the end has duration 0 and session_duration
     * 0, since the open interval began this second.
     */
    private void createNewContentSession(){
        mContentSessionId = UUID.randomUUID().toString();
        mContentSessionStartTime = Utilities.currentTimeSecs();
        mContentSessionIntervalStartTime = mContentSessionStartTime;//first interval has started
        mContentSessionDuration = 0;
        mContentSessionLastDurationReported = 0;
        mSDKSessionID = mZBiMInternal.getSDKSessionID();
        mUserSessionID = mZBiMInternal.getUserManager().getActiveUserID();
        logger.debug("Created new content session with ID " + mContentSessionId);
        reportContentSessionUpdatedMetric();
    }

    protected String getContentSessionID(){
        return mContentSessionId;
    }

    /**
     * Takes the increment since the last report and then records the new total. For example,
     * totals of 90 and then 150 give duration 90 and 60, with session_duration 90 and 150. The
     * open interval is not closed.
     */
    protected void reportContentSessionUpdatedMetric(){

        long currentTs = Utilities.currentTimeSecs();
        long intervalDuration = getContentSessionDuration() - mContentSessionLastDurationReported;
        mContentSessionLastDurationReported = getContentSessionDuration();

        HashMap<String, Object> metricAttributes = new HashMap<>();
        metricAttributes.put("start_time", mContentSessionStartTime);
        metricAttributes.put("end_time", currentTs);
        metricAttributes.put("session_duration", mContentSessionLastDurationReported);
        metricAttributes.put("duration", intervalDuration);
        metricAttributes.put("sdk_session_id", mSDKSessionID);
        metricAttributes.put("user_id", mUserSessionID);
        metricAttributes.put("user_session_id", mZBiMInternal.getUserManager().getActiveUserSessionID());
        metricAttributes.put("content_session_id", getContentSessionID());
        // A user counts as new while the user manager reports no consumed content.
        metricAttributes.put("is_new_user", !mZBiMInternal.getUserManager().hasConsumedContent());

        mZBiMInternal.getMetricsManager().reportMetric("content_session_updated", metricAttributes);
    }

    /**
     * creates the metric event for a youtubeSession
     * @param session
     */
  private void reportVideoMetric(YoutubeVideoSession session) {
    HashMap<String, Object> metricAttributes = new HashMap<>();
    metricAttributes.put("sdk_session_id", mZBiMInternal.getSDKSessionID());
    metricAttributes.put("user_id", mZBiMInternal.getUserManager().getActiveUserID());
    metricAttributes.put("user_session_id", mZBiMInternal.getUserManager().getActiveUserSessionID());
    metricAttributes.put("percent_complete", session.getProgress());
    metricAttributes.put("duration", session.getElapsedTime());
    metricAttributes.put("video_id", session.getVideoId());
    metricAttributes.put("content_session_id", getContentSessionID());
    metricAttributes.put("referring_content_id", mZBiMInternal.getActiveContentHub().getContentHubUrl());

    mZBiMInternal.getMetricsManager().reportMetric("video_consumed", metricAttributes);

    //reset the session for the next video
    youtubeSession = new YoutubeVideoSession();
  }


}
