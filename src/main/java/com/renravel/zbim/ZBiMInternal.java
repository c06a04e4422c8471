/*
 * Builds and holds the single SDK core object, which owns the config, state, content, user,
 * metrics, whitelist and content widget managers and hands them to callers. The constructor must
 * run first (through getInstance): it loads config, creates the managers, starts an SDK session
 * and marks the state Initialized. After that, the foreground and background callbacks pause and
 * resume session timing and emit session metrics through the metrics manager. Launch methods check
 * the active user and the state flags before starting the content hub activity. A quick
 * reconfiguration task downloads a config file and a public key, writes both to app storage, then
 * reloads config and drops the cached key.
 */
package com.renravel.zbim;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.widget.Toast;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.renravel.zbim.exceptions.InvalidPublicKeyException;
import com.renravel.zbim.exceptions.ZBiMConfigException;
import com.renravel.zbim.exceptions.ZBiMErrorType;
import com.renravel.zbim.exceptions.ZBiMInvalidOperationException;
import com.renravel.zbim.exceptions.ZBiMStateException;
import com.renravel.zbim.interfaces.ContentHubCloseListener;
import com.renravel.zbim.interfaces.ContentWidgetDelegate;
import com.renravel.zbim.interfaces.ContenthubStatusUiDelegate;
import com.renravel.zbim.logging.ZBiMLogging;
import com.renravel.zbi.Registry;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import timber.log.Timber;

/**
 * Holds shared state for the whole process; every field is reached through the one instance kept
 * in mInstance, so values set here (delegates, IDs, selected widget) are seen by every caller.
 */
final class ZBiMInternal {

    private static final Logger logger = LoggerFactory.getLogger(ZBiMInternal.class);

    // The TAG to be present in the log messages intended to be released publicly.
    protected static final String ZBIM_PUBLIC_LOG = "com.renravel.zbim.public_log";

    //broadcast action which is sent when ZBIM's SDK state changes
    protected static final String ACTION_STATE_CHANGED = "com.renravel.zbim.action.stateChanged";

    //key name used for to identify the reason of why ZBIM's SDK state changed
    protected static final String STATES_RESET_ACTION_EXTRA = "com.renravel.zbim.actionExtras.statesReset";
    protected static final String STATE_SET_ACTION_EXTRA = "com.renravel.zbim.actionExtras.stateSet";

    /**
     * Created lazily on the first getInstance call and never replaced, so the context passed to
     * later calls is ignored.
     */
    private static ZBiMInternal mInstance;

    private Context mApplicationContext;

    private ContentManager mContentManager;
    private UserManager mUserManager;
    private ConfigManager mConfigManager;
    private MetricsManager mMetricsManager;
    private WhitelistManager mWhitelistManager;
    private StateManager mStateManager;
    private ContentWidgetManager mContentWidgetManager;

    /**
     * Persisted under the "sdkUUID" preference, so it survives restarts; regenerated only when the
     * stored value is missing or empty.
     */
    private String mSDKInstallID = null;
    /**
     * Replaced by createNewSDKSession whenever the app returns after a gap of at least
     * SESSION_TIMEOUT seconds.
     */
    private String mSDKSessionID = null;
    /**
     * Either injected through setAdvertiserID or filled lazily by getAdvertiserID from Google Play
     * services.
     */
    private String mAdID = null;
    private String mLocationID = null;
    /**
     * Session duration in seconds at the last sdk_session_updated report; used to compute the
     * delta sent with the next report.
     */
    private long mSdkSessionLastDurationReported;

    //The interval in seconds after which a SDK session must be considered over.
    protected static final long SESSION_TIMEOUT = 1800L; //30 minutes * 60 seconds.
    /**
     * Seconds timestamp of the session's creation, sent as start_time.
     */
    private long mSDKSessionStartTime;
    /**
     * Start of the current foreground interval; 0 means time is not being counted right now.
     */
    private long mSDKSessionActiveIntervalStartTime;
    /**
     * Time of the last pause; a non-zero value lets resume measure how long the app was away.
     */
    private long mSDKSessionActiveIntervalEndTime;
    /**
     * Sum of finished foreground intervals only; the ongoing interval is added in
     * getSDKSessionDuration.
     */
    private long mSDKSessionDuration;

    /**
     * Cached after the first successful getPublicKey; reset to null after a quick reconfiguration
     * so the key is read again.
     */
    private PublicKey mPublicKey;

    private ContentHub mActiveContentHub;

    private ZBiMLogging mLoggingDelegate;

    private ContentWidgetDelegate mContentWidgetDelegate;

    private ContentWidget mContentWidgetSelected;

    private ContenthubStatusUiDelegate mContenthubStatusUiDelegate;

    /**
     * Defaults to allowing external content until setContentSourceMode changes it.
     */
    private ZBiMContentSourceMode mContentSourceMode = ZBiMContentSourceMode.ExternalContentAllowed;

    private ZBiMColorScheme colorScheme;

    /**
     * Created with the no-argument Handler constructor, which binds to the looper of the thread
     * running the constructor, so the first getInstance call needs a looper thread; quick config
     * callbacks post their toasts and reloads through it.
     */
    private Handler mHandler;

    private ContentHubCloseListener mContentHubCloseListener;

    /**
     * Blocks construction without a context.
     */
    private ZBiMInternal() {
        throw new UnsupportedOperationException("Use non-default constructor.");
    }

    /**
     * Order matters: the metrics manager must exist before createNewSDKSession, because that call
     * reports a metric through mMetricsManager.
     */
    private ZBiMInternal(final Context context) {
        if (context == null) {
            throw new IllegalArgumentException("Context cannot be null");
        }

        // Keeps the application context, not the passed one, since the instance lives for the
        // whole process.
        this.mApplicationContext = context.getApplicationContext();

        mHandler = new Handler();

        // Debug builds log everything; release builds plant a tree that is given this instance.
        // Being inside the singleton constructor, a tree is planted only once.
        if (BuildConfig.DEBUG) {
            Timber.plant(new ZBiMDebugLoggingTree());
        } else {
            Timber.plant(new ZBiMPublicLoggingTree(this));
        }

        // Reads the install ID with the caller's context; an empty stored value counts as missing.
        mSDKInstallID = Utilities.readFromSharedPreferences(context, "sdkUUID");
        if (mSDKInstallID == null || mSDKInstallID.isEmpty()) {
            mSDKInstallID = UUID.randomUUID().toString();
            Utilities.storeInSharedPreferences(context, "sdkUUID", mSDKInstallID);
        }

        mConfigManager = new ConfigManager(mApplicationContext);
        // A missing or unreadable config is fatal: the IOException is rethrown as
        // ZBiMConfigException, so no instance is stored and the next getInstance call tries again.
        try {
            mConfigManager.loadConfig();
        } catch (IOException e) {
            throw new ZBiMConfigException("Failed loading config file. The file is required for the proper functioning of ZBiM SDK. ZBiM SDK failed to initialize.",e);
        }

        mStateManager = new StateManager(mApplicationContext);

        mContentManager = new ContentManager(this);

        mWhitelistManager = new WhitelistManager();

        mUserManager = new UserManager(this);

        mMetricsManager = new MetricsManager(this);

        mContentWidgetManager = new ContentWidgetManager(this);

        new Registry().initZBiRegistry();

        // These two schemes are always whitelisted, in addition to any added later through
        // whitelistScheme.
        mWhitelistManager.whitelistScheme("zbimdb");
        mWhitelistManager.whitelistScheme("zz");

        // Starts the session with its interval already open, so the first resume after
        // construction only compares against the creation time; for example, created at 1000 and
        // resumed at 1005, the gap is 5 seconds, below the timeout, so no second session is made.
        createNewSDKSession();

        mStateManager.set(ZBiMState.Initialized);

        DatabaseDownloadReceiver.setZBiM(this);

        mContentManager.refreshContentDBConfiguration(context);
    }

    /**
     * Synchronized on the class, so concurrent first calls create one instance; the API level
     * check runs on every call, before the instance is created or returned.
     */
    protected static synchronized ZBiMInternal getInstance(final Context context) {

        if (Build.VERSION.SDK_INT < 14) {
            throw new UnsupportedOperationException("Unsupported Android SDK Version. Android SDK Version must be 14 and above.");
        }

        if (mInstance == null) {
            mInstance = new ZBiMInternal(context);
        }
        return mInstance;
    }

    protected StateManager getStateManager() {
        return mStateManager;
    }

    protected Context getContext() {
        return mApplicationContext;
    }

    protected String generateDefaultUserID() {
        return UUID.randomUUID().toString();
    }

    protected void createUser(String userID, String[] arrayTags) throws IllegalArgumentException, ZBiMInvalidOperationException {
        mUserManager.createUser(userID, arrayTags);
    }

    protected String getActiveUser() {
        return mUserManager.getActiveUserID();
    }

    protected ArrayList<String> getUserIDs() {
        return mUserManager.getUserIDs();
    }

    protected void setActiveUser(@NonNull String userID) {
        mUserManager.setActiveUserID(userID);
    }

    protected void setReferrerTracking(String strData) {
        mMetricsManager.setReferrerTracking(strData);
    }

    /**
     * Returns the tag names in the iteration order of the LinkedHashMap; an empty map yields an
     * empty array.
     */
    protected String[] getTagsForUser(String userID) {
        LinkedHashMap<String, Long> tags = mUserManager.getTagsForUser(userID);
        Set<String> keys = tags.keySet();

        return keys.toArray(new String[0]);
    }

    /**
     * Copies the counts into a plain HashMap, so the caller may change the result without touching
     * the user manager's map, but insertion order is lost.
     */
    protected HashMap<String, Long> getTagUsageCountsForUser(String userID) {
        final HashMap<String, Long> result = new HashMap<>(mUserManager.
            getTagsForUser(userID, true));
        return result;
    }

    protected void updateTagUsageCounts(HashMap<String, Integer> tagUsageCounts) {
        mUserManager.updateTagUsageCountsForActiveUser(tagUsageCounts);
    }

    protected ZBiMColorScheme getColorScheme() {
        return mConfigManager.getColorScheme();
    }

    protected void setColorScheme(ZBiMColorScheme colorScheme) {
        mConfigManager.setColorScheme(colorScheme);
    }

    protected ContentManager getContentManager() {
        return mContentManager;
    }

    protected UserManager getUserManager() {
        return mUserManager;
    }

    protected void setAdvertiserID(String adId) {
        mAdID = adId;
    }

    /**
     * Uses the cached or injected ID when present; otherwise queries Google Play services, a
     * blocking call that the library does not allow on the main thread. Each failure is logged and
     * returns null without caching, so the next call retries the lookup.
     */
    protected String getAdvertiserID() {
        String result = null;

        if (mAdID == null) {
            AdvertisingIdClient.Info adInfo = null;
            try {
                adInfo = AdvertisingIdClient.getAdvertisingIdInfo(mApplicationContext);
            } catch (IOException e) {
                logger.error("Unrecoverable error connecting to Google Play services. Error: {}", e.getMessage());
                return result;
            } catch (GooglePlayServicesNotAvailableException e) {
                logger.error("Google Play services is not available entirely. Failed getting current advertiser ID. Error: {}", e.getMessage());
                return result;
            } catch (GooglePlayServicesRepairableException e) {
                logger.error("Google Play Services is not installed, up-to-date, or enabled. Error: {}", e.getMessage());
                return result;
            }
            mAdID = adInfo.getId();
        }

        result = mAdID;
        return result;
    }

    protected String getSDKSessionID() {
        return mSDKSessionID;
    }

    protected String getSDKInstallID() {
        return mSDKInstallID;
    }

    /**
     * Resumes SDK session timing first, so a gap longer than SESSION_TIMEOUT starts a new session
     * before the user session, hub timers and upload timer are resumed.
     */
    protected void appEnteredForeground(Activity activity) {
        resumeCountingTimeForSDKSession();

        getUserManager().resumeCountingTimeForUserSession();

        ActivityLifecycleCallbacks.updatesContentHubTimersState(activity, false);

        getMetricsManager().unpauseUploadTimer();
    }

    /**
     * Reverses the foreground order: uploads and timers are paused first and SDK session timing is
     * closed last.
     */
    protected void appEnteredBackground(Activity activity) {

        getMetricsManager().pauseUploadTimer();

        ActivityLifecycleCallbacks.updatesContentHubTimersState(activity, true);

        getUserManager().pauseCountingTimeForUserSession();


        pauseCountingTimeForSDKSession();
    }

    /**
     * Adds the finished interval to the duration; for example, started at 1000 and paused at 1060
     * adds 60 seconds. Resetting the start to 0 marks that no interval is open, which the debug
     * check relies on to catch a pause without a matching resume.
     */
    protected void pauseCountingTimeForSDKSession() {

        if (BuildConfig.DEBUG) {
            if (mSDKSessionActiveIntervalStartTime == 0)
                throw new RuntimeException("ZBIM_ASSERT: Received call to pause counting foreground time for a sdk session, but counting has not been started. " +
                        "Was the start of this interval not recorded?");
        }

        mSDKSessionActiveIntervalEndTime = Utilities.currentTimeSecs();

        mSDKSessionDuration += mSDKSessionActiveIntervalEndTime - mSDKSessionActiveIntervalStartTime;

        mSDKSessionActiveIntervalStartTime = 0;

        logger.debug("Paused counting time for SDK session.");

    }

    /**
     * Opens a new interval. If the app was away at least SESSION_TIMEOUT seconds, the old session
     * gets a final report and a fresh one is created; for example, paused at 5000 and resumed at
     * 6900 gives a gap of 1900, which is at least 1800, so a new session starts.
     */
    protected void resumeCountingTimeForSDKSession() {
        final long currentTime = Utilities.currentTimeSecs();
        mSDKSessionActiveIntervalStartTime = currentTime;

        if (mSDKSessionStartTime == 0) {
            mSDKSessionStartTime = currentTime;
        }
        logger.debug("Resumed counting time for SDK session.");

        if (mSDKSessionActiveIntervalEndTime > 0) {

            final long sessionIntervalDelta = currentTime - mSDKSessionActiveIntervalEndTime;
            if (sessionIntervalDelta >= SESSION_TIMEOUT) {
                reportSDKSessionUpdatedMetric();
                createNewSDKSession();
            }

            // Clears the pause time so a later resume without a pause in between does not measure
            // a gap again.
            mSDKSessionActiveIntervalEndTime = 0;
        }
    }

    /**
     * Returns finished intervals plus the open one so far; for example, 300 seconds stored and an
     * interval started 40 seconds ago gives 340.
     */
    protected long getSDKSessionDuration() {

        if (BuildConfig.DEBUG) {
            if (mSDKSessionActiveIntervalStartTime == 0 && mSDKSessionActiveIntervalEndTime == 0)
                throw new RuntimeException("ZBIM_ASSERT: Querying SDK session's duration before a SDK session has been created.");
        }

        long duration = mSDKSessionDuration;

        if (mSDKSessionActiveIntervalStartTime > 0) {

            //there's an ongoing interval, add its time so far.

            final long currentTime = Utilities.currentTimeSecs();

            duration += (currentTime - mSDKSessionActiveIntervalStartTime);
        }

        return duration;
    }

    /**
     * Sends the cumulative duration as session_duration and only the time since the previous
     * report as duration; for example, last reported 120 and now 300 gives duration 180 and
     * session_duration 300.
     */
    protected void reportSDKSessionUpdatedMetric() {

        final long currentTimestamp = Utilities.currentTimeSecs();

        final long sessionDurationDelta = getSDKSessionDuration() - mSdkSessionLastDurationReported;

        mSdkSessionLastDurationReported = getSDKSessionDuration();

        HashMap<String, Object> metricAttributes = new HashMap<>();

        metricAttributes.put("start_time", mSDKSessionStartTime);
        metricAttributes.put("end_time", currentTimestamp);
        metricAttributes.put("session_duration", mSdkSessionLastDurationReported);
        metricAttributes.put("duration", sessionDurationDelta);
        metricAttributes.put("sdk_session_id", getSDKSessionID());

        mMetricsManager.reportMetric("sdk_session_updated", metricAttributes);
    }

    /**
     * Resets every counter and opens an interval at the current time, so the report sent right
     * away carries start and end equal to now and both durations 0.
     */
    protected void createNewSDKSession() {
        mSDKSessionID = UUID.randomUUID().toString();

        final long timenow = Utilities.currentTimeSecs();
        mSDKSessionActiveIntervalStartTime = timenow;
        mSDKSessionActiveIntervalEndTime = timenow;
        mSDKSessionStartTime = timenow;
        mSDKSessionDuration = 0;
        mSdkSessionLastDurationReported = 0;

        logger.debug("Created new SDK session with ID " + mSDKSessionID);

        reportSDKSessionUpdatedMetric();
    }

    /**
     * Loads and caches the key on first use. Test mode and a test keystore path are read from
     * config only in debug builds; release builds always pass false and null. Any checked failure
     * from loading is wrapped in InvalidPublicKeyException and nothing is cached.
     */
    protected PublicKey getPublicKey() throws InvalidPublicKeyException {

        if (mPublicKey == null) {

            Boolean testMode = false;
            String path = null;
            if (BuildConfig.DEBUG) {
                testMode = getConfigManager().getBooleanProperty("testModeOn", false);
                path = getConfigManager().getStringProperty("testKeyStorePath", "");
            }

            try {
                mPublicKey = Utilities.getPublicKeyFromBytes(mApplicationContext, testMode, path);
            } catch (SignatureException e) {
                throw new InvalidPublicKeyException("Invalid or missing public key.", e);
            } catch (NoSuchProviderException e) {
                throw new InvalidPublicKeyException("Invalid or missing public key.", e);
            } catch (NoSuchAlgorithmException e) {
                throw new InvalidPublicKeyException("Invalid or missing public key.", e);
            } catch (InvalidKeyException e) {
                throw new InvalidPublicKeyException("Invalid or missing public key.", e);
            } catch (CertificateException e) {
                throw new InvalidPublicKeyException("Invalid or missing public key.", e);
            } catch (IOException e) {
                throw new InvalidPublicKeyException("Invalid or missing public key.", e);
            }
        }

        return mPublicKey;
    }

    protected ConfigManager getConfigManager() {
        return mConfigManager;
    }

    protected MetricsManager getMetricsManager() {
        return mMetricsManager;
    }

    /**
     * Launches the hub with no extras, so the activity gets neither a URI nor tags.
     */
    protected void launchContentHubActivity() throws ZBiMStateException {

        launchContentHubActivity(null, null);
    }

    /**
     * Rejects null or empty tag arrays before any state checks run.
     */
    protected void launchContentHubActivity(String[] tagsOverride) throws ZBiMStateException, IllegalArgumentException {
        if (tagsOverride == null || tagsOverride.length == 0) {
            throw new IllegalArgumentException("Tags parameter cannot be undefined or empty.");
        }

        launchContentHubActivity("ContentHubActivity.launchpad_tags", tagsOverride);
    }

    /**
     * Rejects a null or empty URI before any state checks run.
     */
    protected void launchContentHubActivity(String uriOverride) throws ZBiMStateException, IllegalArgumentException {

        if (uriOverride == null || uriOverride.length() == 0) {
            throw new IllegalArgumentException("URI parameter cannot be undefined or empty.");
        }

        launchContentHubActivity("ContentHubActivity.launchpad_uri", uriOverride);
    }

    /**
     * Checks run in this order: active user set, not disabled, then the pilot program flags.
     * Removal or denial blocks the launch only while Ready is not set, and removal is checked
     * first, so it wins when both flags are set. A server-provided message replaces the default
     * text only for removal.
     */
    protected void launchContentHubActivity(String intentParamName, Object intentParamValue) throws ZBiMStateException {

        final String id = getUserManager().getActiveUserID();
        if (id == null || id.isEmpty()) {
            throw new ZBiMInvalidOperationException("Cannot launch ContentHub. Active user not set. " +
                    "Recovery: Set active user before attempting to show content hub.");
        }

        if (mStateManager.hasSet(ZBiMState.Disabled)) {
            throw new ZBiMStateException("Cannot launch ContentHub while ZBiM is disabled",
                    ZBiMErrorType.SDKDisabledState,
                    "ZBiM Content Error",
                    "We can not currently show you the ContentHub");
        }

        if (mStateManager.hasSet(ZBiMState.PilotProgramRemoved) && !mStateManager.hasSet(ZBiMState.Ready)) {
            String message = mApplicationContext.getString(R.string.content_no_longer_available);
            if (mContentManager.getErrorMessageForUser() != null) {
                message = mContentManager.getErrorMessageForUser();
            }
            throw new ZBiMStateException("Cannot launch ContentHub. User is removed from PilotProgram",
                    ZBiMErrorType.RemovedFromPilotProgram,
                    "ZBiM Notification",
                    message);
        }

        if (mStateManager.hasSet(ZBiMState.PilotProgramDisallowed) && !mStateManager.hasSet(ZBiMState.Ready)) {
            String message = mApplicationContext.getString(R.string.content_no_longer_available);
            throw new ZBiMStateException("Cannot launch ContentHub. User cannot join PilotProgram",
                    ZBiMErrorType.DeniedAccessToPilotProgram,
                    "ZBiM Content Error",
                    message);
        }

        Intent intent = new Intent(getContext(), ContentHubActivity.class);

        // FLAG_ACTIVITY_NEW_TASK is required because the activity is started from the application
        // context rather than an activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

        // The parameter name picks the cast for the value; any name other than the two known keys
        // throws after all state checks have passed.
        if (intentParamName != null) {
            if (intentParamName.equals("ContentHubActivity.launchpad_uri")) {
                intent.putExtra(intentParamName, (String) intentParamValue);
            } else if (intentParamName.equals("ContentHubActivity.launchpad_tags")) {
                intent.putExtra(intentParamName, (String[]) intentParamValue);
            } else {
                throw new IllegalArgumentException("Unexpected intentParamName argument value.");
            }
        }

        getContext().startActivity(intent);

    }

    /**
     * Uses the same URI key as the activity launch, so the fragment reads it the same way; a null
     * URI gives empty arguments.
     */
    protected ContentHubFragment getContentHubFragment(String strUri) {
        Bundle args = new Bundle();
        if (strUri != null) {
            args.putString("ContentHubActivity.launchpad_uri", strUri);
        }
        return ContentHubFragment.newInstance(args);
    }

    protected String getSDKVersion() {
        return "1.3.0";
    }

    protected ContentHub getActiveContentHub() {
        return mActiveContentHub;
    }

    protected void setActiveContentHub(ContentHub activeContentHub) {
        mActiveContentHub = activeContentHub;
    }

    protected WhitelistManager getWhiteListManager() {
        return mWhitelistManager;
    }

    /**
     * Null or empty schemes are ignored; only release builds log a warning, tagged with the public
     * log prefix.
     */
    protected void whitelistScheme(String scheme) {

        if (scheme != null && !scheme.isEmpty()) {
            mWhitelistManager.whitelistScheme(scheme);
        } else if (!BuildConfig.DEBUG) {
            logger.warn("{}Cannot register a null or empty custom URL scheme.", ZBIM_PUBLIC_LOG);
        }
    }

    protected void setLoggingDelegate(ZBiMLogging loggingDelegate) {
        mLoggingDelegate = loggingDelegate;
    }

    protected ZBiMLogging getLoggingDelegate() {
        return mLoggingDelegate;
    }

    protected boolean isDownloadingContent() {
        return mStateManager.hasSet(ZBiMState.DownloadingDB);
    }

    protected boolean isDisabled() {
        return mStateManager.hasSet(ZBiMState.Disabled);
    }

    /**
     * True when any one of the three visible UI states is set.
     */
    protected boolean isDisplayingContentHub() {
        return mStateManager.containsAny(EnumSet.of(ZBiMState.UIVisibleShowingError, ZBiMState.UIVisibleShowingContent, ZBiMState.UIVisibleShowingSpinner));
    }

    protected boolean isReady() {
        return mStateManager.hasSet(ZBiMState.Ready);
    }

    protected void getFragments(String resourceType, int maxCount, String[] tags, boolean contentTailoringEnabled, ContentWidgetQueryResultListener contentWidgetQueryResultListener) {
        mContentWidgetManager.getFragments(resourceType, maxCount, tags, contentTailoringEnabled, contentWidgetQueryResultListener);
    }

    protected void setContentWidgetDelegate(ContentWidgetDelegate delegate) {
        mContentWidgetDelegate = delegate;
    }

    protected ContentWidgetDelegate getContentWidgetDelegate() {
        return mContentWidgetDelegate;
    }

    protected void selectContentWidget(ContentWidget widget) {
        mContentWidgetSelected = widget;
    }

    protected ContentWidget getSelectedContentWidget() {
        return mContentWidgetSelected;
    }

    protected void setContenthubStatusUiDelegate(ContenthubStatusUiDelegate delegate) {
        mContenthubStatusUiDelegate = delegate;
    }

    protected ContenthubStatusUiDelegate getContenthubStatusUiDelegate() {
        return mContenthubStatusUiDelegate;
    }

    protected void setContentSourceMode(ZBiMContentSourceMode contentSourceMode) {
        mContentSourceMode = contentSourceMode;
    }

    protected ZBiMContentSourceMode getContentSourceMode() {
        return mContentSourceMode;
    }

    protected void setLocationID(String locationID) {
        mLocationID = locationID;
    }

    protected String getLocationID() {
        return mLocationID;
    }

    /**
     * Runs the download off the main thread; the config URL is passed first and the key URL
     * second, matching how the task reads them.
     */
    protected void quickReconfig(String urlConfig, String urlPubkey)
    {
        new QuickConfigDownloadTask().execute(urlConfig, urlPubkey);
    }

    protected void loadConfigFromProperties(Properties configProperties)
    {
        getConfigManager().loadConfigFromProperties(configProperties);
    }

    protected void setContentHubCloseListener(ContentHubCloseListener listener) {
        mContentHubCloseListener = listener;
    }

    protected ContentHubCloseListener getContentHubCloseListener() {
        return mContentHubCloseListener;
    }

    /**
     * Chains three stages: doInBackground fetches and saves the config text, onPostExecute on the
     * main thread parses and applies it and starts the key download, and the key callback saves
     * the key and posts a full reload back through mHandler.
     */
    private class QuickConfigDownloadTask extends AsyncTask<String, Void, String> {

        private URL mURLconfig, mURLpubkey;

        @Override
        protected String doInBackground(String... urls) {
            InputStream is;
            // An empty string tells onPostExecute that nothing was downloaded, including after an
            // unsuccessful response or an I/O error.
            String strDownloadedData = "";
            try {
                mURLconfig = new URL(urls[0]);
                mURLpubkey = new URL(urls[1]);

                OkHttpClient client = new OkHttpClient();
                Request request = new Request.Builder()
                        .url(mURLconfig)
                        .build();
                Response response = client.newCall(request).execute();

                // On a non-success status the body is closed and the empty string is returned, so
                // the key is not fetched.
                if ( response.isSuccessful() ) {
                    strDownloadedData = new String(response.body().string());

                    is = new ByteArrayInputStream(strDownloadedData.getBytes("UTF-8"));
                    // Saves the raw text as zbimconfig.properties in app storage, overwriting any
                    // earlier copy, before it is parsed.
                    writeDataToFile("zbimconfig.properties", is);
                } else {
                    response.body().close();
                }
            }
            catch (MalformedURLException e) {
                e.printStackTrace();
            }
            catch (IOException e) {
                e.printStackTrace();
                strDownloadedData = "";
            }
            return strDownloadedData;
        }

        @Override
        protected void onPostExecute(String result) {
            // Applies the downloaded properties straight away, then fetches the key; the key stage
            // does a second, file-based loadConfig once the key is saved.
            if ( result != null && !result.isEmpty() ) {
                Properties downloadedProperties = new Properties();
                try {
                    InputStream is = new ByteArrayInputStream(result.getBytes("UTF-8"));
                    downloadedProperties.load(is);
                }
                catch (IOException e) { e.printStackTrace(); }

                logger.debug("Downloaded Config: " + downloadedProperties);
                loadConfigFromProperties(downloadedProperties);

                Toast.makeText(mApplicationContext, "zbimconfig.properties Updated", Toast.LENGTH_SHORT).show();

                // Uses the key URL stored by doInBackground, since onPostExecute receives only the
                // config text.
                downloadPublicKey(mURLpubkey);
            }
            else {
                Toast.makeText(mApplicationContext, "Nothing was downloaded\nQuick Config aborted", Toast.LENGTH_LONG).show();
            }
        }

        private void downloadPublicKey(URL url) {

            OkHttpClient client = new OkHttpClient();
            Request request = new Request.Builder()
                    .url(url)
                    .build();

            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Request request, IOException e) {
                    // OkHttp callbacks run on its own threads, so the toast is posted to
                    // mHandler's thread.
                    mHandler.post(new Runnable() {

                        @Override
                        public void run() {
                            String msg = "Quick Config aborted\npubkey.der failed to download. Error = " + e.getMessage();
                            Toast.makeText(mApplicationContext, msg, Toast.LENGTH_LONG).show();
                        }
                    });
                }

                @Override
                public void onResponse(Response response) throws IOException {
                    if (!response.isSuccessful()) {
                        response.body().close();
                        // A non-success status is routed into onFailure with the status code in
                        // the message, so both paths show the same abort toast.
                        onFailure(response.request(), new IOException("Unexpected code " + response.code()));
                        return;
                    }
                    byte[] data = response.body().bytes();
                    InputStream is = new ByteArrayInputStream(data);
                    // The key is written on the OkHttp thread as pubkey.der, before the reload is
                    // posted.
                    writeDataToFile("pubkey.der", is);

                    mHandler.post(new Runnable() {

                        @Override
                        public void run() {

                            boolean bError = false;
                            // Only if the config reloads without error is the cached key cleared,
                            // so the next getPublicKey reads the new file, and the content
                            // database configuration refreshed.
                            try {
                                mConfigManager.loadConfig();
                            } catch (IOException ex) {
                                bError = true;
                                Toast.makeText(mApplicationContext, "Failed loading config file. The file is required for the proper functioning of ZBiM SDK.", Toast.LENGTH_LONG).show();
                            }
                            if (!bError) {
                                mPublicKey = null;
                                mContentManager.refreshContentDBConfiguration(mApplicationContext);
                                Toast.makeText(mApplicationContext, "Quick Config Successful!\nContentHub can be opened.", Toast.LENGTH_LONG).show();
                            }
                        }
                    });
                }
            });
        }

        /**
         * Copies the stream into a file of that name in the app files directory; FileOutputStream
         * truncates an existing file, so each download replaces the last.
         */
        private void writeDataToFile(String filename, InputStream inputStream) throws IOException {
            //read the data
            BufferedInputStream bis = new BufferedInputStream(inputStream);

            //set up the file to write to
            final String path = mApplicationContext.getFilesDir() + "/" + filename;
            OutputStream outputStream = new FileOutputStream(path);

            //write the file out
            byte data[] = new byte[1024];
            int readcount ;
            // read returns -1 at end of stream; each pass writes only the bytes read, so a short
            // final chunk is not padded.
            while ((readcount = bis.read(data)) != -1) {
                outputStream.write(data, 0, readcount);
            }


            //clean up
            outputStream.flush();
            // The output is flushed and closed before the input stream is closed.
            outputStream.close();
            inputStream.close();
        }
    }
}
