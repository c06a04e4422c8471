/*
 * Queues analytics metrics as maps in memory and uploads them in JSON batches to an Amazon SQS
 * queue reached through Cognito credentials. Whatever fails to upload is saved to a JSON file in
 * the app's cache directory and restored at the next start. The constructor loads that file, reads
 * app details, posts Cognito and SQS setup to a private HandlerThread and starts a Timer.
 * reportMetric and each upload are posted to that same HandlerThread, so after construction the
 * pending list is changed only there, in posting order. Each timer tick, unless paused, retries
 * setup if the client is missing, asks the SDK, user and content-hub objects to report session
 * updates, then posts the upload.
 */
package com.renravel.zbim;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.support.v4.content.LocalBroadcastManager;

import com.amazonaws.AmazonClientException;
import com.amazonaws.AmazonServiceException;
import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.sqs.AmazonSQSClient;
import com.amazonaws.services.sqs.model.InvalidMessageContentsException;
import com.amazonaws.services.sqs.model.QueueDoesNotExistException;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.renravel.zbim.exceptions.MetricsReportingException;
import com.renravel.zbi.ZBi;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Each instance owns a HandlerThread and a Timer started during construction; no method in this
 * class quits the thread or cancels the Timer, only individual timer tasks.
 */
class MetricsManager {

    /**
     * Attribute keys for metric entries; these strings become the JSON field names of each metric
     * in the uploaded payload.
     */
    public static final String ZBIM_METRIC_ATTRIB_NETWORK_TYPE = "network_type";
    public static final String ZBIM_METRIC_ATTRIB_CONTENT_TYPE = "content_type";
    public static final String ZBIM_METRIC_ATTRIB_CONTENT_ID = "content_id";
    public static final String ZBIM_METRIC_ATTRIB_CONTENT_SESSION_ID = "content_session_id";
    public static final String ZBIM_METRIC_ATTRIB_REFERRING_CONTENT_ID = "referring_content_id";
    public static final String ZBIM_METRIC_ATTRIB_IS_NEW_USER = "is_new_user";
    public static final String ZBIM_METRIC_ATTRIB_REFERRER = "referrer";
    /**
     * Both duration constants map to the same key "duration", so an entry holds a single duration
     * value whichever constant a caller uses, and the extend methods below rewrite that value.
     */
    public static final String ZBIM_METRIC_ATTRIB_DISCRETE_DURATION = "duration";
    public static final String ZBIM_METRIC_ATTRIB_DELTA_DURATION = "duration";
    /**
     * Holds seconds from Utilities.currentTimeSecs; reportMetric sets it on append and the extend
     * methods reset it on every merge.
     */
    public static final String ZBIM_METRIC_ATTRIB_TIMESTAMP = "timestamp";
    /**
     * Every entry appended by reportMetric carries this key, which the extend loops rely on when
     * they call equals on its value.
     */
    public static final String ZBIM_METRIC_NAME = "metric_name";
    public static final String ZBIM_METRIC_ATTRIB_END_TIME = "end_time";
    public static final String ZBIM_METRIC_ATTRIB_START_TIME = "start_time";
    public static final String ZBIM_METRIC_ATTRIB_VIDEO_ID = "video_id";
    public static final String ZBIM_METRIC_ATTRIB_PERCENT_COMPLETE = "percent_complete";
    public static final String ZBIM_METRIC_ATTRIB_SDK_SESSION_ID = "sdk_session_id";
    public static final String ZBIM_METRIC_ATTRIB_USER_SESSION_ID = "user_session_id";
    public static final String ZBIM_METRIC_ATTRIB_USER_ID = "user_id";
    public static final String ZBIM_METRIC_ATTRIB_EXTERNAL_LINK_URL = "external_link_url";
    public static final String ZBIM_METRIC_ATTRIB_SESSION_DURATION = "session_duration";
    public static final String ZBIM_METRIC_ATTRIB_TAGS = "tags";

    /**
     * Common attributes are sent once per payload under common_attributes rather than repeated in
     * each metric entry.
     */
    public static final String ZBIM_METRIC_COMMON_ATTRIB_SDK_VERSION = "sdk_version";
    public static final String ZBIM_METRIC_COMMON_ATTRIB_APP_ID = "app_id";
    public static final String ZBIM_METRIC_COMMON_ATTRIB_APP_BUNDLE_ID = "app_bundle_id";
    public static final String ZBIM_METRIC_COMMON_ATTRIB_APP_VERSION = "app_version";
    public static final String ZBIM_METRIC_COMMON_ATTRIB_DEVICE_MODEL = "device_model";
    public static final String ZBIM_METRIC_COMMON_ATTRIB_OS_VERSION = "os_version";
    public static final String ZBIM_METRIC_COMMON_ATTRIB_PLATFORM = "platform";
    public static final String ZBIM_METRIC_COMMON_ATTRIB_AD_ID = "ad_id";
    public static final String ZBIM_METRIC_COMMON_ATTRIB_SOURCE = "metrics_source";

    /**
     * Of these names, user_session_updated, sdk_session_updated and content_session_updated are
     * merged into a matching pending entry by reportMetric instead of being appended again.
     */
    public static final String ZBIM_METRIC_NAME_USER_SESSION_UPDATED = "user_session_updated";
    public static final String ZBIM_METRIC_NAME_USER_PROFILE_UPDATED = "user_profile_updated";
    public static final String ZBIM_METRIC_NAME_CONTENT_STARTED = "content_started";
    public static final String ZBIM_METRIC_NAME_CONTENT_CONSUMED = "content_consumed";
    public static final String ZBIM_METRIC_NAME_LOCAL_NOTIFICATION_CONSUMED = "local_notification_consumed";
    public static final String ZBIM_METRIC_NAME_VIDEO_STARTED = "video_started";
    public static final String ZBIM_METRIC_NAME_VIDEO_CONSUMED = "video_consumed";
    public static final String ZBIM_METRIC_NAME_SDK_SESSION_UPDATED = "sdk_session_updated";
    public static final String ZBIM_METRIC_NAME_EXTERNAL_LINK_CLICKED = "external_link_clicked";
    public static final String ZBIM_METRIC_NAME_CONTENT_WIDGET_DISPLAYED = "content_widget_displayed";
    public static final String ZBIM_METRIC_NAME_CONTENT_SESSION_UPDATED = "content_session_updated";
    public static final String ZBIM_METRIC_NAME_NEW_USER_ACTIVATED = "new_user_activated";
    public static final String ZBIM_METRIC_NAME_CUSTOM_METRIC = "custom_metric";
    public static final String ZBIM_METRIC_NAME_LOCKDOWN = "lockdown_state_entered";
    public static final String ZBIM_METRIC_NAME_DB_DOWNLOADED = "db_downloaded";

    /**
     * Stored under context.getCacheDir(); holds a JSON array of unsent entries, written after a
     * failed upload and deleted after an upload that empties the list.
     */
    private static final String METRICS_CACHE_FILE_NAME = "metrics.zbim";
    private static final String METRICS_COMMON_SOURCE = "SDK";
    /**
     * Maximum entries per SQS message; a larger backlog is split, e.g. 250 pending entries go out
     * as 100, then 100, then 50.
     */
    private static final int MAX_NUMBER_METRICS_TO_UPLOAD = 100;
    /**
     * Milliseconds before the first timer tick; a testMetricsIntervalTime property replaces both
     * this and the interval below.
     */
    private static final long UPLOAD_METRICS_DATA_DELAY = 60 * 1000; // 1 minute
    private static final long UPLOAD_METRICS_DATA_INTERVAL = 5 * 60 * 1000; // 5 minutes

    /**
     * Top-level keys of the payload string assembled in uploadMetrics.
     */
    private static final String METRICS_SECTION_KEY = "metrics";
    private static final String COMMON_ATTRIBUTES_SECTION_KEY = "common_attributes";

    private static final Logger logger = LoggerFactory.getLogger(MetricsManager.class);

    private ZBiMInternal mZBiMInternal;
    /**
     * Runs posted work one item at a time in order on mSerialQueueThread, which is what keeps
     * mMetricsToReport and the SQS fields consistent without locks.
     */
    private Handler mSerialQueueHandler;
    private HandlerThread mSerialQueueThread;

    private CognitoCachingCredentialsProvider mCredentialsProvider;
    private AmazonSQSClient mSQSClient;
    private String mSQSQueueURL;
    /**
     * Pending entries, oldest first; uploads take batches from the front. Never null once
     * initialize has run.
     */
    private ArrayList<HashMap<String, Object>> mMetricsToReport;
    private File mUnreportedMetricsCacheFile;

    private String mAppID;
    private String mAppVersion;
    private String mAppPackageId;

    private String mReferrer;

    /**
     * Filled on first use by getCommonMetricAttributes; afterwards only ad_id is rewritten.
     */
    private HashMap<String, Object> mCommonMetricAttributes;

    /**
     * Replaced rather than rescheduled in refreshUploadFrequency, because a cancelled TimerTask
     * cannot be scheduled again.
     */
    private TimerTask mUploadMetricsDataTimerTask;
    private Timer mUploadMetricsDataTimer;
    /**
     * While true the Timer still fires, but each tick does nothing, so metrics keep queuing
     * without upload.
     */
    private boolean mPausedUploadMetricsDataTimer;

    public enum NetworkTypes {
        Cellular("cellular"),
        WiFi("wifi"),
        Other("other");

        private final String networkType;

        NetworkTypes(String nt) {
            this.networkType = nt;
        }

        /**
         * Returns the lowercase wire value, e.g. WiFi gives "wifi".
         */
        public String toString() {
            return this.networkType;
        }
    }

    /**
     * Runs initialize with the parent's context, so the parent's getContext and getConfigManager
     * must already work when this is constructed.
     */
    public MetricsManager(ZBiMInternal parent) {
        super();
        mZBiMInternal = parent;
        initialize(mZBiMInternal.getContext());
    }

    /**
     * The handler is created first so later posts work; then the cache is loaded, app info read,
     * and setup, timer and receiver started. If package info fails, it returns early: no SQS
     * setup, timer or receiver, so reportMetric still queues entries but nothing uploads them or
     * writes them to disk.
     */
    private void initialize(Context context) {
        mSerialQueueThread = new HandlerThread("ZBiM Metrics Reporting Serial Queue");

        mSerialQueueThread.start();
        mSerialQueueHandler = new Handler(mSerialQueueThread.getLooper());

        mUnreportedMetricsCacheFile = new File(context.getCacheDir(), METRICS_CACHE_FILE_NAME);

        FileReader unreportedMetricsReader = null;
        try {
            // A missing file leaves mMetricsToReport null, which the check below turns into an
            // empty list.
            if (mUnreportedMetricsCacheFile.exists()) {
                unreportedMetricsReader = new FileReader(mUnreportedMetricsCacheFile);
                Type unreportedMetricsCollectionType = new TypeToken<ArrayList<HashMap<String, Object>>>() {
                }.getType();
                mMetricsToReport = ZBi.Gson_Parser.fromJson(unreportedMetricsReader, unreportedMetricsCollectionType);
            }
        } catch (FileNotFoundException ex) {
            // will be handled gracefully by re-initializing an empty metrics report index in next section
        } catch (JsonParseException ex) {
            logger.error("Failed reading unreported metrics from cache file: {}: {}", ex, ex.getMessage());
        } finally {
            // Closed in finally so the reader is released whether parsing succeeded or threw.
            if (unreportedMetricsReader != null) {
                try {
                    unreportedMetricsReader.close();
                } catch (IOException e) {
                    logger.error("Failed closing file reader used to read unreported metrics from disk.");
                }
            }
        }

        // Covers a missing file, a parse failure and an empty file, for which Gson returns null at
        // end of input.
        if (mMetricsToReport == null) {
            mMetricsToReport = new ArrayList<HashMap<String, Object>>();
        }

        // sdk version, platform, app id, app bundle id, app version, device model, os version, ad id
        mAppID = mZBiMInternal.getConfigManager().getStringProperty("appID", null);
        // A missing appID is only logged; setup continues and app_id is sent with whatever value
        // this holds.
        if (mAppID == null || mAppID.length() == 0) {
            logger.error("{}Missing config entry for key: {}. Metrics reporting will not work!", "com.renravel.zbim.public_log", "appID");
        }

        try {
            // Supplies the version name and package name used in common attributes; flags of 0
            // request no extra data.
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            if (pInfo == null) {
                logger.error("Failed getting app's package info. Metrics reporting will be completely turned off. PackageInfo is null.");
                return;
            }
            mAppVersion = pInfo.versionName;
            mAppPackageId = pInfo.applicationInfo.packageName;
        } catch (PackageManager.NameNotFoundException ex) {
            logger.error("Failed getting app's package info. Metrics reporting will be completely turned off: {}: {}", ex, ex.getMessage());
            return;
        }

        // Posted, so this returns before SQS is ready; the first tick re-checks the client and
        // retries setup if it is still missing.
        performCognitoAuthentication();
        startUploadTimer();

        // LocalBroadcastManager delivers on the main thread, so refreshUploadFrequency runs there
        // whenever a local "testModeOn" broadcast is sent.
        LocalBroadcastManager.getInstance(context).registerReceiver(
                new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        refreshUploadFrequency();
                    }
                },
                new IntentFilter("testModeOn"));
    }

    /**
     * Posts the setup so the getQueueUrl network request runs on the serial thread, and later
     * posts such as an upload see the fields it sets. Missing config values are logged, but the
     * provider is still built with them; any AWS exception clears the client and URL so the next
     * tick retries.
     */
    private void performCognitoAuthentication() {
        mSerialQueueHandler.post(new Runnable() {
            @Override
            public void run() {
                //Seed values for CognitoCachingCredentialsProvider

                ConfigManager cfgMgr = mZBiMInternal.getConfigManager();

                String accountID = cfgMgr.getStringPreference("cognito_account_id", null);
                if (accountID == null || accountID.isEmpty()) {
                    logger.error("{}Account ID not defined. Metrics reporting will not work. Make sure config file has correct entry for key: {}", "com.renravel.zbim.public_log", "cognito_account_id");
                }
                logger.debug("accountID: {}", accountID);
                String identityPoolID = cfgMgr.getStringPreference("cognito_pool_id", null);
                if (identityPoolID == null || identityPoolID.isEmpty()) {
                    logger.error("{}poolID not defined. Metrics reporting will not work. Make sure config file has correct entry for key: {}", "com.renravel.zbim.public_log", "cognito_pool_id");
                }
                logger.debug("identityPoolID: {}", identityPoolID);
                String unauthRoleARN = cfgMgr.getStringPreference("cognito_role_unauthenticated", null);
                if (unauthRoleARN == null || unauthRoleARN.isEmpty()) {
                    logger.error("{}roleUA not defined. Metrics reporting will not work. Make sure config file has correct entry for key: {}", "com.renravel.zbim.public_log", "cognito_role_unauthenticated");
                }
                logger.debug("roleUA: {}", unauthRoleARN);
                String authRoleARN = cfgMgr.getStringPreference("cognito_role_authenticated", null);
                if (authRoleARN == null || authRoleARN.isEmpty()) {
                    logger.error("{}roleA not defined. Metrics reporting will not work. Make sure config file has correct entry for key: {}", "com.renravel.zbim.public_log", "cognito_role_authenticated");
                }
                logger.debug("roleA: {}", authRoleARN);
                String queueName = cfgMgr.getStringPreference("metrics_queue_name", null);
                if (queueName == null || queueName.isEmpty()) {
                    logger.error("{}queue name not defined. Metrics reporting will not work. Make sure config file has correct entry for key: {}", "com.renravel.zbim.public_log", "metrics_queue_name");
                }
                logger.debug("queueName: {}", queueName);
                // The region defaults to an empty string instead of null, and the check covers
                // both.
                String regionName = cfgMgr.getStringPreference("metrics_region_name", "");
                if (regionName == null || regionName.isEmpty()) {
                    logger.error("{} SQS RegionName defined in properties file.  Metrics will not work.  Make sure config file has correct entry for key: {}", "com.renravel.zbim.public_log", "metrics_region_name");
                }

                boolean sqsClientGood = true;
                try {
                    mCredentialsProvider = new CognitoCachingCredentialsProvider(
                            mZBiMInternal.getContext(),
                            accountID, //AWS account ID
                            identityPoolID, //identity pool ID
                            unauthRoleARN, //The role to use for unauthenticated identity pool guests
                            authRoleARN, //The role to use for authenticated identity pool guests
                            Regions.fromName(regionName) //The region corresponding to the identity pool
                    );


                    mSQSClient = new AmazonSQSClient(mCredentialsProvider);
                    // Resolves the configured queue name to the URL that sendMessage needs; both
                    // this and the client must be non-null before uploading.
                    mSQSQueueURL = mSQSClient.getQueueUrl(queueName).getQueueUrl();
                } catch (QueueDoesNotExistException ex) {
                    logger.error("{}Failed getting access to SQS queue needed for metrics reporting: {}: {}", "com.renravel.zbim.public_log", ex, ex.getMessage());
                    sqsClientGood = false;
                } catch (AmazonServiceException ex) {
                    logger.error("{}Failed getting access to SQS queue needed for metrics reporting: {}: {}", "com.renravel.zbim.public_log", ex, ex.getMessage());
                    sqsClientGood = false;
                } catch (AmazonClientException ex) {
                    logger.error("{}Failed getting access to SQS queue needed for metrics reporting: {}: {}", "com.renravel.zbim.public_log", ex, ex.getMessage());
                    sqsClientGood = false;
                }

                // Clearing both fields also drops a client built before getQueueUrl failed, so the
                // upload's null check and the timer's re-auth check both see "not ready".
                if (sqsClientGood == false) {
                    mSQSClient = null;
                    mSQSQueueURL = null;
                    logger.error("Failed registering with SQS. No metrics will be uploaded until the issue is resolved. The metrics reported will be written to a temporary file.");
                }
            }
        });
    }

    /**
     * The Timer runs the task on its own thread, not the serial queue. A test interval in whole
     * seconds replaces the defaults, e.g. "30" gives a first run after 30000 ms and then every
     * 30000 ms; otherwise the first run is at 60000 ms and then every 300000 ms.
     */
    private void startUploadTimer() {
        // tasks for regular uploads (scheduling Timer for this)
        mUploadMetricsDataTimer = new Timer();
        mUploadMetricsDataTimerTask = new UploadMetricsDataTimerTask();
        String testInterval = mZBiMInternal.getConfigManager().getStringProperty("testMetricsIntervalTime", null);
        if (testInterval != null && !testInterval.isEmpty()) {
            long tInt = Long.parseLong(testInterval) * 1000;
            mUploadMetricsDataTimer.schedule(mUploadMetricsDataTimerTask, tInt, tInt);
        } else {
            mUploadMetricsDataTimer.schedule(mUploadMetricsDataTimerTask, UPLOAD_METRICS_DATA_DELAY, UPLOAD_METRICS_DATA_INTERVAL);
        }
    }

    /**
     * Acts only when testMetricsIntervalTime is set; otherwise the current schedule stays. The old
     * task is cancelled before a new one is scheduled so two tasks never tick together, and purge
     * drops the cancelled task from the Timer's queue.
     */
    protected void refreshUploadFrequency() {
        String testInterval = mZBiMInternal.getConfigManager().getStringProperty("testMetricsIntervalTime", null);
        if (testInterval != null && !testInterval.isEmpty()) {
            long tInt = Long.parseLong(testInterval) * 1000;
            mUploadMetricsDataTimerTask.cancel();
            mUploadMetricsDataTimer.purge();
            mUploadMetricsDataTimerTask = new UploadMetricsDataTimerTask();
            mUploadMetricsDataTimer.schedule(mUploadMetricsDataTimerTask, tInt, tInt);
        }
    }

    /**
     * Hub, user and session values are read on the caller's thread at click time; only appending
     * the entry is deferred to the serial queue.
     */
    protected void reportExternalLinkClicked(String url) {
        HashMap<String, Object> metricAttributes = new HashMap<String, Object>();
        metricAttributes.put(ZBIM_METRIC_ATTRIB_REFERRING_CONTENT_ID, mZBiMInternal.getActiveContentHub().getContentHubUrl());
        metricAttributes.put(ZBIM_METRIC_ATTRIB_USER_ID, mZBiMInternal.getUserManager().getActiveUserID());
        metricAttributes.put(ZBIM_METRIC_ATTRIB_USER_SESSION_ID, mZBiMInternal.getUserManager().getActiveUserSessionID());
        metricAttributes.put(ZBIM_METRIC_ATTRIB_SDK_SESSION_ID, mZBiMInternal.getSDKSessionID());
        metricAttributes.put(ZBIM_METRIC_ATTRIB_CONTENT_SESSION_ID, mZBiMInternal.getActiveContentHub().getContentSessionID());
        metricAttributes.put(ZBIM_METRIC_ATTRIB_EXTERNAL_LINK_URL, url);
        reportMetric(ZBIM_METRIC_NAME_EXTERNAL_LINK_CLICKED, metricAttributes);
    }

    protected void setReferrerTracking(String strData) {
        mReferrer = strData;
    }

    /**
     * Returns at once; the work runs later on the serial queue. The attributes map is kept by
     * reference and copied only when the runnable runs, so changes the caller makes before then
     * are included.
     */
    protected void reportMetric(String metricName, Map<String, Object> metricAttributes) {
        final String capturedMetricName = metricName;
        final Map<String, Object> capturedMetricAttributes = metricAttributes;

        mSerialQueueHandler.post(new Runnable() {
            @Override
            public void run() {
                boolean isSDKSessionMetric = capturedMetricName.equalsIgnoreCase(ZBIM_METRIC_NAME_SDK_SESSION_UPDATED);
                boolean isUserSessionMetric = capturedMetricName.equalsIgnoreCase(ZBIM_METRIC_NAME_USER_SESSION_UPDATED);
                boolean isContentSessionMetric = capturedMetricName.equalsIgnoreCase(ZBIM_METRIC_NAME_CONTENT_SESSION_UPDATED);
                // For an ordinary metric every clause is true and the entry is appended. For a
                // session metric, its extend method runs; if it merged into a pending entry, its
                // clause is false and nothing is appended. E.g. a second sdk_session_updated for
                // the same session updates the first entry instead of adding another.
                if ((!isSDKSessionMetric || !extendSDKSessionMetricIfNeeded())
                        && (!isUserSessionMetric || !extendUserSessionMetricIfNeeded())
                        && (!isContentSessionMetric || !extendContentSessionMetricIfNeeded())) {

                    // Copying keeps the caller's map free of the name and timestamp added below;
                    // null attributes yield an entry holding only those two keys.
                    Map<String, Object> entryAttributes = capturedMetricAttributes != null ? new HashMap<String, Object>(
                            capturedMetricAttributes) : new HashMap<String, Object>();
                    entryAttributes.put(ZBIM_METRIC_NAME, capturedMetricName);

                    entryAttributes.put(ZBIM_METRIC_ATTRIB_TIMESTAMP, Utilities.currentTimeSecs());

                    // The cast holds because entryAttributes is always a freshly created HashMap.
                    mMetricsToReport.add((HashMap<String, Object>) entryAttributes);
                }
            }

            // Scans all pending sdk_session_updated entries and updates the one whose SDK session
            // ID matches the current one, returning true if any was updated. Debug builds throw if
            // called for another metric name or if a second matching entry turns up.
            private boolean extendSDKSessionMetricIfNeeded() {
                long now = Utilities.currentTimeSecs();
                boolean sdkUpdatedSessionExtended = false;
                if (BuildConfig.DEBUG && !capturedMetricName.equals(ZBIM_METRIC_NAME_SDK_SESSION_UPDATED)) {
                    throw new MetricsReportingException("Method to extend a sdk session metric's duration called with unsupported metric name: " + capturedMetricName);
                }
                for (HashMap<String, Object> sdkEntry : mMetricsToReport) {
                    if (sdkEntry.get(ZBIM_METRIC_NAME).equals(capturedMetricName)) {
                        String currentSessionID = mZBiMInternal.getSDKSessionID();
                        String sdkSessionID = (String) sdkEntry
                                .get(ZBIM_METRIC_ATTRIB_SDK_SESSION_ID);
                        // The stored ID must be non-null; a null current ID simply fails to match.
                        boolean sessionIDsMatch = sdkSessionID.equalsIgnoreCase(currentSessionID);
                        // A match while the flag is already set means a second entry for the same
                        // session.
                        if (BuildConfig.DEBUG && sessionIDsMatch && sdkUpdatedSessionExtended) {
                            throw new MetricsReportingException("ZBIM ASSERT: Duplicate entries for sdk_session_updated session detected in metrics reporting data. SDK Session ID:: " + currentSessionID);
                        }
                        if (sessionIDsMatch) {
                            //Update with latest session data
                            sdkEntry.put(ZBIM_METRIC_ATTRIB_END_TIME, now);

                            long sessionDuration = mZBiMInternal.getSDKSessionDuration();
                            long metricDuration = (long) sdkEntry.get(ZBIM_METRIC_ATTRIB_DELTA_DURATION);
                            long sessionDurationKnownByMetric = (long) sdkEntry.get(ZBIM_METRIC_ATTRIB_SESSION_DURATION);

                            // The duration grows only by the session time since the entry's last
                            // update. E.g. duration 20, session_duration 50 and a current session
                            // duration of 80 give duration 50 and session_duration 80.
                            sdkEntry.put(ZBIM_METRIC_ATTRIB_DELTA_DURATION, metricDuration + sessionDuration - sessionDurationKnownByMetric);
                            sdkEntry.put(ZBIM_METRIC_ATTRIB_SESSION_DURATION, sessionDuration);

                            sdkEntry.put(ZBIM_METRIC_ATTRIB_TIMESTAMP, now);

                            sdkUpdatedSessionExtended = true;
                        }
                    }
                }
                return sdkUpdatedSessionExtended;
            }

            // Same merge as the SDK version, but the session ID and duration come from the user
            // manager's active user session.
            private boolean extendUserSessionMetricIfNeeded() {
                long now = Utilities.currentTimeSecs();
                boolean userSessionExtended = false;
                if (BuildConfig.DEBUG && !capturedMetricName.equals(ZBIM_METRIC_NAME_USER_SESSION_UPDATED)) {
                    throw new MetricsReportingException("Method to extend a user session metric's duration called with unsupported metric name: " + capturedMetricName);
                }
                for (HashMap<String, Object> sdkEntry : mMetricsToReport) {
                    if (sdkEntry.get(ZBIM_METRIC_NAME).equals(capturedMetricName)) {
                        String currentSessionID = mZBiMInternal.getUserManager().getActiveUserSessionID();
                        String userSessionID = (String) sdkEntry
                                .get(ZBIM_METRIC_ATTRIB_USER_SESSION_ID);
                        boolean sessionIDsMatch = userSessionID.equalsIgnoreCase(currentSessionID);
                        if (BuildConfig.DEBUG && sessionIDsMatch && userSessionExtended) {
                            throw new MetricsReportingException("ZBIM ASSERT: Duplicate entries for user_session_updated session detected in metrics reporting data. User Session ID:: " + currentSessionID);
                        }
                        if (sessionIDsMatch) {
                            //Update with latest session data
                            sdkEntry.put(ZBIM_METRIC_ATTRIB_END_TIME, now);

                            long sessionDuration = mZBiMInternal.getUserManager().getActiveUserSessionDuration();
                            long metricDuration = (long) sdkEntry.get(ZBIM_METRIC_ATTRIB_DELTA_DURATION);
                            long sessionDurationKnownByMetric = (long) sdkEntry.get(ZBIM_METRIC_ATTRIB_SESSION_DURATION);

                            sdkEntry.put(ZBIM_METRIC_ATTRIB_DELTA_DURATION, metricDuration + sessionDuration - sessionDurationKnownByMetric);
                            sdkEntry.put(ZBIM_METRIC_ATTRIB_SESSION_DURATION, sessionDuration);

                            sdkEntry.put(ZBIM_METRIC_ATTRIB_TIMESTAMP, now);

                            userSessionExtended = true;
                        }
                    }
                }
                return userSessionExtended;

            }

            // Same merge again, using the active content hub's session ID and duration.
            private boolean extendContentSessionMetricIfNeeded() {
                long now = Utilities.currentTimeSecs();
                boolean contentSessionExtended = false;
                if (BuildConfig.DEBUG && !capturedMetricName.equals(ZBIM_METRIC_NAME_CONTENT_SESSION_UPDATED)) {
                    throw new MetricsReportingException("ZBIM ASSERT: Method to extend a content session metric's duration called with unsupported metric name: " + capturedMetricName);
                }
                for (HashMap<String, Object> sdkEntry : mMetricsToReport) {
                    if (sdkEntry.get(ZBIM_METRIC_NAME).equals(capturedMetricName)) {
                        String currentSessionID = mZBiMInternal.getActiveContentHub().getContentSessionID();
                        String contentSessionID = (String) sdkEntry
                                .get(ZBIM_METRIC_ATTRIB_CONTENT_SESSION_ID);
                        boolean sessionIDsMatch = contentSessionID.equalsIgnoreCase(currentSessionID);
                        if (BuildConfig.DEBUG && sessionIDsMatch && contentSessionExtended) {
                            throw new MetricsReportingException("ZBIM ASSERT: Duplicate entries for content_session_updated session detected in metrics reporting data. Content Session ID:: " + currentSessionID);
                        }
                        if (sessionIDsMatch) {
                            //Update with latest session data
                            sdkEntry.put(ZBIM_METRIC_ATTRIB_END_TIME, now);

                            long sessionDuration = mZBiMInternal.getActiveContentHub().getContentSessionDuration();
                            long metricDuration = (long) sdkEntry.get(ZBIM_METRIC_ATTRIB_DELTA_DURATION);
                            long sessionDurationKnownByMetric = (long) sdkEntry.get(ZBIM_METRIC_ATTRIB_SESSION_DURATION);

                            sdkEntry.put(ZBIM_METRIC_ATTRIB_DELTA_DURATION, metricDuration + sessionDuration - sessionDurationKnownByMetric);
                            sdkEntry.put(ZBIM_METRIC_ATTRIB_SESSION_DURATION, sessionDuration);

                            sdkEntry.put(ZBIM_METRIC_ATTRIB_TIMESTAMP, now);

                            contentSessionExtended = true;
                        }
                    }
                }
                return contentSessionExtended;

            }

        });
    }

    /**
     * Only sets the flag the timer task reads; the Timer keeps its schedule.
     */
    protected void pauseUploadTimer() {
        mPausedUploadMetricsDataTimer = true;
    }

    protected void unpauseUploadTimer() {
        mPausedUploadMetricsDataTimer = false;
    }

    /**
     * Runs on the Timer's thread each tick; everything that touches mMetricsToReport is posted to
     * the serial queue from here.
     */
    private class UploadMetricsDataTimerTask extends TimerTask {

        @Override
        public void run() {
            if (!mPausedUploadMetricsDataTimer) {
                // performCognitoAuthentication is posted before the upload below, so the upload
                // sees the outcome of this retry.
                if (mSQSClient == null || mSQSQueueURL == null) {
                    //attempt to re-auth
                    performCognitoAuthentication();
                }
                // Runs before uploadMetrics posts, so anything these calls post to
                // mSerialQueueHandler runs before the upload, because the handler runs posts in
                // order.
                updateSessionMetrics();
                uploadMetrics();
            }
        }

        /**
         * Builds app and device details once; later calls only refresh ad_id, turning a null
         * advertiser ID into an empty string. Called from the upload runnable on the serial
         * thread.
         */
        private HashMap<String, Object> getCommonMetricAttributes() {
            if (mCommonMetricAttributes == null) {
                mCommonMetricAttributes = new HashMap<String, Object>();
                mCommonMetricAttributes.put(ZBIM_METRIC_COMMON_ATTRIB_APP_ID, mAppID);
                mCommonMetricAttributes.put(ZBIM_METRIC_COMMON_ATTRIB_APP_BUNDLE_ID, mAppPackageId);
                mCommonMetricAttributes.put(ZBIM_METRIC_COMMON_ATTRIB_APP_VERSION, mAppVersion);
                mCommonMetricAttributes.put(ZBIM_METRIC_COMMON_ATTRIB_SDK_VERSION, mZBiMInternal.getSDKVersion());
                // E.g. manufacturer "Maker", model "M1" and device "m1" give "Maker M1 (m1)".
                String deviceModel = String.format("%s %s (%s)", Build.MANUFACTURER, Build.MODEL, Build.DEVICE);
                mCommonMetricAttributes.put(ZBIM_METRIC_COMMON_ATTRIB_DEVICE_MODEL, deviceModel);
                mCommonMetricAttributes.put(ZBIM_METRIC_COMMON_ATTRIB_OS_VERSION, Build.VERSION.RELEASE);
                mCommonMetricAttributes.put(ZBIM_METRIC_COMMON_ATTRIB_PLATFORM, "ANDROID");
                mCommonMetricAttributes.put(ZBIM_METRIC_COMMON_ATTRIB_SOURCE, METRICS_COMMON_SOURCE);
            }

            String advertiserID = mZBiMInternal.getAdvertiserID();
            if (advertiserID == null) {
                advertiserID = "";
            }
            mCommonMetricAttributes.put(ZBIM_METRIC_COMMON_ATTRIB_AD_ID, advertiserID);
            return mCommonMetricAttributes;
        }

        /**
         * Asks each active session owner to report an update. Debug builds throw for a missing SDK
         * session ID, or for a missing user session ID when a user is active; release builds skip
         * those cases.
         */
        private void updateSessionMetrics() {
            // report metric for SDK session update
            String sessionId = mZBiMInternal.getSDKSessionID();
            if (BuildConfig.DEBUG && (sessionId == null || sessionId.length() <= 0)) {
                throw new MetricsReportingException("SDK session ID not set. A valid SDK session is required for " + ZBIM_METRIC_NAME_SDK_SESSION_UPDATED + " metric to be reported.");
            } else if (sessionId != null && sessionId.length() > 0) {
                mZBiMInternal.reportSDKSessionUpdatedMetric();
            }

            // report metric for active user session update, if active user also present in session
            String userSessionId = mZBiMInternal.getUserManager().getActiveUserSessionID();
            String activeUserID = mZBiMInternal.getUserManager().getActiveUserID();
            if (BuildConfig.DEBUG && (activeUserID != null && activeUserID.length() > 0) && (userSessionId == null || userSessionId.length() <= 0)) {
                throw new MetricsReportingException("User session ID not set. A valid user session is required for " + ZBIM_METRIC_NAME_USER_SESSION_UPDATED + " metric to be reported.");
            } else if (activeUserID != null && activeUserID.length() > 0 && userSessionId != null && userSessionId.length() > 0) {
                mZBiMInternal.getUserManager().reportUserSessionUpdatedMetric();
            }

            // report metric for active content session update, if there is an active content session
            if ((mZBiMInternal.getActiveContentHub() != null) && !mZBiMInternal.getActiveContentHub().isShowingUserMessage()) {
                String contentSessionID = mZBiMInternal.getActiveContentHub().getContentSessionID();
                if (BuildConfig.DEBUG && (contentSessionID == null || contentSessionID.length() <= 0)) {
                    logger.warn("Content session ID not set. A valid content session is required for " + ZBIM_METRIC_NAME_CONTENT_SESSION_UPDATED + " metric to be reported.");
                } else if (contentSessionID != null && contentSessionID.length() > 0) {
                    mZBiMInternal.getActiveContentHub().reportContentSessionUpdatedMetric();
                }
            }
        }

        private void uploadMetrics() {
            mSerialQueueHandler.post(new Runnable() {
                @Override
                public void run() {
                    // With nothing pending the whole block is skipped, leaving any cache file
                    // untouched.
                    if (mMetricsToReport.size() != 0) {
                        int beforeSendMetricsCount = mMetricsToReport.size();
                        do {
                            boolean fullSuccessSend = true;
                            String metricsEntry;
                            // beforeSendMetricsCount equals the list size here, since nothing else
                            // changes the list while this runnable runs on the serial thread.
                            if (beforeSendMetricsCount > MAX_NUMBER_METRICS_TO_UPLOAD) {
                                metricsEntry = ZBi.Gson_Parser.toJson(mMetricsToReport.subList(0, MAX_NUMBER_METRICS_TO_UPLOAD));
                            } else {
                                metricsEntry = ZBi.Gson_Parser.toJson(mMetricsToReport);
                            }
                            String commonAttribEntry = ZBi.Gson_Parser.toJson(getCommonMetricAttributes());

                            // format the metrics data here
                            String metricsData = "{ \"" + COMMON_ATTRIBUTES_SECTION_KEY + "\": " + commonAttribEntry + ", \"" + METRICS_SECTION_KEY + "\": " + metricsEntry + "}";

                            // send the payload to the SQS queue
                            if (mSQSClient != null && mSQSQueueURL != null) {
                                try {
                                    logger.info("Cognito session expiration: {}", mCredentialsProvider.getSessionCredentitalsExpiration());
                                    mSQSClient.sendMessage(mSQSQueueURL, metricsData);
                                } catch (InvalidMessageContentsException ex) {
                                    logger.error("{}Failed sending metrics request. Error: {}", "com.renravel.zbim.public_log", ex);
                                    fullSuccessSend = false;
                                } catch (UnsupportedOperationException ex) {
                                    logger.error("{}Failed sending metrics request. Error: {}", "com.renravel.zbim.public_log", ex);
                                    fullSuccessSend = false;
                                } catch (AmazonServiceException ex) {
                                    logger.error("{}Failed sending metrics request. Error: {}", "com.renravel.zbim.public_log", ex);
                                    fullSuccessSend = false;
                                } catch (AmazonClientException ex) {
                                    logger.error("{}Failed sending metrics request. Error: {}", "com.renravel.zbim.public_log", ex);
                                    fullSuccessSend = false;
                                } catch (Exception ex) {
                                    logger.error("{}Failed sending metrics request. Error: {}", "com.renravel.zbim.public_log", ex);
                                    fullSuccessSend = false;
                                }
                            } else {
                                // A client that is not ready counts as a failure, so nothing is
                                // removed and the whole list goes to the cache file below.
                                logger.error("{}Metrics reporting not initialized. SQS client not ready. Skipping metrics data upload.", "com.renravel.zbim.public_log");
                                fullSuccessSend = false;
                            }

                            // Only a successful send removes entries, and only the batch just sent
                            // from the front of the list.
                            if (fullSuccessSend) {
                                logger.info("Metrics Reported Successfully. Reported: {}", metricsData);
                                if (mMetricsToReport.size() > MAX_NUMBER_METRICS_TO_UPLOAD) {
                                    mMetricsToReport.subList(0, MAX_NUMBER_METRICS_TO_UPLOAD).clear();
                                } else {
                                    mMetricsToReport.clear();
                                }
                                // Throws if a success removed nothing, which would otherwise
                                // resend the same batch forever.
                                if (beforeSendMetricsCount == mMetricsToReport.size()) {
                                    throw new MetricsReportingException("Improper handling of failure to upload metrics. This code should not have been executed.");
                                }
                                beforeSendMetricsCount = mMetricsToReport.size();
                            } else {
                                // Stops at the first failure; later batches are not attempted
                                // until the next tick.
                                break;
                            }
                        } while (beforeSendMetricsCount > 0);
                        // Writes every remaining entry, including batches never attempted,
                        // replacing the file's contents, so a restart restores them through
                        // initialize.
                        if (mMetricsToReport.size() > 0) {
                            FileWriter unreportedMetricsWriter = null;
                            try {
                                unreportedMetricsWriter = new FileWriter(mUnreportedMetricsCacheFile);
                                ZBi.Gson_Parser.toJson(mMetricsToReport, unreportedMetricsWriter);
                            } catch (IOException ex) {
                                logger.error("{}Failed serializing metrics data (for metrics that could not be uploaded). Metrics data could be lost! Error: : {}: {}", "com.renravel.zbim.public_log", ex, ex.getMessage());
                            } finally {
                                if (unreportedMetricsWriter != null) {
                                    try {
                                        unreportedMetricsWriter.close();
                                    } catch (IOException e) {
                                        logger.error("Failed closing file writer used to write unreported metrics to disk.");
                                    }
                                }
                            }
                        } else {
                            // All entries were sent, so the file is removed and a restart does not
                            // resend them.
                            mUnreportedMetricsCacheFile.delete();
                        }
                    }
                }
            });
        }
    }
}
