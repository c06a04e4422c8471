package com.renravel.zbim;

import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.support.annotation.NonNull;

import com.renravel.zbim.exceptions.ZBiMErrorType;
import com.renravel.zbim.exceptions.ZBiMInvalidOperationException;
import com.renravel.zbim.exceptions.ZBiMStateException;
import com.renravel.zbim.interfaces.ContentHubCloseListener;
import com.renravel.zbim.interfaces.ContentWidgetDelegate;
import com.renravel.zbim.interfaces.ContenthubStatusUiDelegate;
import com.renravel.zbim.logging.ZBiMLogging;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The main access point to the ZBiM API.  All interactions to ZBiM should be made
 * going through this class.  ZBiM is setup as a singleton, so all functionality/events
 * will map to the same instance of ZBiM.  Since ZBiM requires initialization which can
 * be complex depending on the Context passed to it (some Contexts are less complete than
 * others), we recommend calling ZBiM's start method from
 * {@link Application#onCreate()} so it can be initialized with the Application Context.
 */

public final class ZBiM {

    public static final String SDK_NOT_INITIALIZED_ERROR = "SDK must first be initialized, before it can handle any requests. " +
            "Please call SDK's start method.";
    public static final String SDK_IN_DISABLED_STATE_ERROR = "Unable to perform requested operation when ZBiM SDK is in a disabled state.";
    public static final String READY_STATE_CHANGED_ACTION = "com.renravel.zbim.actions.readyStateChanged";
    public static final String READY_STATE_SET_ACTION_EXTRA = "com.renravel.zbim.actionExtras.readyStateSet";
    public static final String CONTENT_TYPE_CHANGED_ACTION = "com.renravel.zbim.actions.ContentTypeChanged";
    public static final String RESOURCE_TYPE_HUB = "hub";
    public static final String RESOURCE_TYPE_ARTICLE = "article";
    public static final String RESOURCE_TYPE_CHANNEL = "channel";
    public static final String CONTENT_TYPE_CHANGED_ACTION_URL_EXTRA = "com.renravel.zbim.actionExtras.ResourceURL";
    public static final String CONTENT_TYPE_CHANGED_ACTION_TITLE_EXTRA = "com.renravel.zbim.actionExtras.ResourceTitle";
    public static final String CONTENT_TYPE_CHANGED_ACTION_TYPE_EXTRA = "com.renravel.zbim.actionExtras.ResourceType";
    public static final String ACTION_DOWNLOAD_PROGRESS_CHANGED = "com.renravel.zbim.action.downloadProgressChanged";
    public static final String EXTRA_DOWNLOAD_PROGRESS_CHANGED = "com.renravel.zbim.actionExtras.downloadProgressChanged";
    /** Use this intent extra to contain the link destination when the ACTION_NAVIGATE_TO_LINK intent is broadcasted **/
    public static final String EXTRA_DEEP_LINK_URI = "com.renravel.zbim.extra_deep_link_uri";
    /** Action to be used when the ZBiM SDK needs to navigate to a URL **/
    public static final String ACTION_NAVIGATE_TO_LINK = "com.renravel.zbim.action_navigate_to_link";
    /**
     * Alias of READY_STATE_CHANGED_ACTION, so receivers registered for either action get the same
     * broadcasts.
     */
    public static final String DISABLED_STATE_CHANGED_ACTION=READY_STATE_CHANGED_ACTION;

    /**
     * mInstance and mZBiMInternal are assigned together, only inside start, so neither is null
     * once start has returned.
     */
    private static ZBiM mInstance;

    /**
     * This will be a reference to the actual internal ZBiM class.
     * This is used even for public access. It's here to keep track
     * of the implementation.
     */
    private static ZBiMInternal mZBiMInternal;

    /**
     * Holds the application context rather than the caller's, so no Activity is retained by the
     * singleton.
     */
    private final Context mApplicationContext;

    /**
     * Constructor for class
     *
     * @param context
     */
    private ZBiM(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("Context cannot be null");
        }

        mApplicationContext = context.getApplicationContext();
    }

    /**
     * Initialize the ZBiM library.  Recommended to call from
     * {@link Application#onCreate()}.
     *
     * @param application
     */
    public static synchronized void start(Application application) {
        // Fail on unsupported Android versions.
        if (Build.VERSION.SDK_INT < 19) {
            // Thrown before any state is assigned, so a failed start leaves the SDK uninitialized
            // and every other call keeps throwing.
            throw new UnsupportedOperationException("Unsupported Android SDK Version. Android SDK Version must be 14 and above.");
        }

        // Only the first start does anything. Later calls, even with another Application, are
        // no-ops, and the lifecycle callbacks are registered once.
        if (mInstance == null) {
            Context applicationContext = application.getApplicationContext();

            mInstance = new ZBiM(applicationContext);
            mZBiMInternal = ZBiMInternal.getInstance(applicationContext);

            application.registerActivityLifecycleCallbacks(
                    new ActivityLifecycleCallbacks(mZBiMInternal)
            );

        }
    }

    /**
     * Generates a default user accounts name
     * @return UserID of newly generated account
     */
    public static String generateDefaultUserID() {
        // Every public method except isInitialized, quickReconfig and setContentHubCloseListener
        // first checks that start has run. Otherwise it throws ZBiMInvalidOperationException.
        verifySDKInitialized();
        return mZBiMInternal.generateDefaultUserID();
    }

    /**
     * Gets UserID of currently active account
     *
     * @return Active UserID
     */
    public static String getActiveUser() {
        verifySDKInitialized();
        return mZBiMInternal.getActiveUser();
    }

    /**
     * Gets list of UserIDs associated with device
     * @return List of UserIDs. If user has no UserIDs, then empty list will be returned
     */
    public static ArrayList<String> getUserIDs() {
        verifySDKInitialized();
        return mZBiMInternal.getUserIDs();
    }

    /**
     * Sets a user account as active when it's value is passed in
     * @param userID UserID to check
     */
    public static void setActiveUser(@NonNull String userID) {
        verifySDKInitialized();
        mZBiMInternal.setActiveUser(userID);
    }

    /**
     * Create a new user account, and optionally set as active
     * @param userID New UserID
     * @param tags Initial list of tags for this user (may be null if no initial tags)
     * @throws IllegalArgumentException UserID is null or already in use
     */
    public static void createUser( @NonNull String userID, String[] tags )
            throws IllegalArgumentException, ZBiMInvalidOperationException {
        verifySDKInitialized();

        if( null == tags ) {
            mZBiMInternal.createUser( userID, null );
        } else {
            mZBiMInternal.createUser( userID, tags );
        }
    }

    /**
     * Get tags selected for a user account
     * @param userID UserID to check
     * @return Tags associated with userID
     */
    public static String[] getTagsForUser( @NonNull String userID ) {
        verifySDKInitialized();

        return mZBiMInternal.getTagsForUser( userID );
    }

    /**
     * Get usage tags for the supplied userID
     * @param userID UserID to check
     * @return Tag usage times
     */
    public static HashMap<String, Long> getTagUsageCountsForUser( @NonNull String userID ) {
        verifySDKInitialized();

        return mZBiMInternal.getTagUsageCountsForUser( userID );
    }

    /**
     * Updates the weighting of tags associated with the specified
     * @param tags Tags and usage counts to update
     */
    public static void updateTagUsageCounts(@NonNull HashMap<String, Integer> tags) {
        verifySDKInitialized();
        mZBiMInternal.updateTagUsageCounts( tags );
    }

    /**
     * Gets color scheme of the Content Hub
     * @return Color scheme of the Content Hub
     */
    public static ZBiMColorScheme getColorScheme() {
        verifySDKInitialized();
        return mZBiMInternal.getColorScheme();
    }

    /**
     * Sets color scheme of the Content Hub
     * @param colorScheme
     */
    public static void setColorScheme(ZBiMColorScheme colorScheme) {
        verifySDKInitialized();
        mZBiMInternal.setColorScheme(colorScheme);
    }

    /**
     * This function will be used to check if any content downloads are running
     * @return True if content is being downloaded. Otherwise, false.
     */
    public static boolean isDownloadingContent() {
        verifySDKInitialized();
        return mZBiMInternal.isDownloadingContent();
    }

    /**
     * This function will be used to check if Content Hub is being displayed to the user in real-time
     * @return True if Content Hub is being displayed or loading. Otherwise, false.
     */
    public static boolean isDisplayingContentHub() {
        verifySDKInitialized();
        return mZBiMInternal.isDisplayingContentHub();
    }

    /**
     * This function will check if the ZBiM library is ready to process method calls.
     * @return True if ZBiM is ready.  Otherwise, false.
     */
    public static boolean isReady() {
        verifySDKInitialized();
        return mZBiMInternal.isReady();
    }

    /**
     * This is the only query that is safe to call before start, because it never throws.
     */
    public static boolean isInitialized() {
        return (mZBiMInternal!=null);
    }

    public static boolean isDisabled() {
        verifySDKInitialized();
        return mZBiMInternal.isDisabled();
    }

    /**
     * This function is used to set referral link
     *
     * @param strData: referral data
     */
    public static ZBiM setReferrerTracking(final String strData) {
        verifySDKInitialized();
        mZBiMInternal.setReferrerTracking(strData);
        // Returns the singleton so calls can be chained. It is non-null here because it is set
        // together with mZBiMInternal.
        return mInstance;
    }

    /**
     * This method is primarily what a user will use in their application
     * to launch the Content Hub activity with its default URI.
     *
     * @throws ZBiMStateException The ZBiM library is in an invalid state to
     * launch Content Hub.
     */
    public static void launchContentHubActivity() throws ZBiMStateException
    {
        // Launching additionally requires that the SDK is not disabled, and throws
        // ZBiMStateException otherwise.
        verifySDKAvailable();
        mZBiMInternal.launchContentHubActivity();
    }

    /**
     * This method is primarily what a user will use in their application
     * to launch the Content Hub activity.  The default URI is the hub,
     * but this method allows the user to specify a different one.
     *
     * @throws ZBiMStateException The ZBiM library is in an invalid state to
     * launch Content Hub.
     * @param uri The URI to use for Content Hub.
     */
    public static void launchContentHubActivity(String uri) throws ZBiMStateException {
        verifySDKAvailable();
        mZBiMInternal.launchContentHubActivity(uri);
    }

    /**
     * This method is primarily what a user will use in their application
     * to launch the Content Hub activity filtered by tags.
     *
     * @throws ZBiMStateException The ZBiM library is in an invalid state to
     * launch Content Hub.
     * Arguments tags A value of one or more labels for filtering the catalog items
     */
    public static void launchContentHubActivity(String[] tags) throws ZBiMStateException {
        verifySDKAvailable();
        mZBiMInternal.launchContentHubActivity(tags);
    }



    /**
     * Not implemented; always throws {@link UnsupportedOperationException} once the
     * SDK is available.
     *
     * @throws ZBiMStateException The ZBiM library is in an invalid state to
     * launch Content Hub Fragment.
     */
    public static ContentHubFragment getContentHubFragment() throws ZBiMStateException  {
        verifySDKAvailable();
        // The disabled check still runs first, so a disabled SDK reports ZBiMStateException rather
        // than this exception.
        throw new UnsupportedOperationException("Not implemented.");
    }

    public static ContentHubFragment getContentHubFragment(String strUri) throws ZBiMStateException {
        verifySDKAvailable();
        // Only the URI variant is implemented. The no-argument and tags variants always throw once
        // the SDK is available.
        return mZBiMInternal.getContentHubFragment(strUri);
    }

    /**
     * Not implemented; always throws {@link UnsupportedOperationException} once the
     * SDK is available.
     *
     * @throws ZBiMStateException The ZBiM library is in an invalid state to
     * launch Content Hub Fragment.
     */
    public static ContentHubFragment getContentHubFragment(String[] tags) throws ZBiMStateException {
        verifySDKAvailable();
        throw new UnsupportedOperationException("Not implemented.");
    }

    /**
     * This will register a custom scheme so that ZBiM can accept any published
     * events with this new scheme.
     *
     * @param scheme A custom scheme to register with ZBiM.
     */
    public static void registerCustomURIScheme(String scheme) {
        verifySDKInitialized();
        // A registered scheme lets ZBiM accept events published with it.
        mZBiMInternal.whitelistScheme(scheme);
    }

    /**
     * This will set the logging handler to use with ZBiM.
     *
     * @param loggingHandler A logging delegate containing callbacks for the logging APIs so that application
     * logs can be fed externally too.
     */
    public static void setLoggingHandler(ZBiMLogging loggingHandler) {
        verifySDKInitialized();
        mZBiMInternal.setLoggingDelegate(loggingHandler);
    }

    /**
     * This will get the current logging handler being used with ZBiM.
     *
     * @return The current logging delegate being used by ZBiM.  Null may be returned if no delegate
     * has been registered with ZBiM.
     */
    public static ZBiMLogging getLoggingHandler() {
        verifySDKInitialized();
        return mZBiMInternal.getLoggingDelegate();
    }

    /**
     * This is used to set the (primary) Google ad advertising identifier on the ZBiM platform.
     * @param adId Android advertiserID
     */
    public static void setAdvertiserID(String adId) {
        verifySDKInitialized();
        mZBiMInternal.setAdvertiserID(adId);
    }

    /**
     * Generates Fragment URI list for specified cataog resource type
     * @param resourceType Desired resource type
     * @param maxCount Maximum number of items to add to returned list
     * @param tags Array of tags
     * @param contentTailoringEnabled Whether content tailoring is enabled
     * @param contentWidgetQueryResultListener
     * @throws ZBiMStateException
     */
    public static void generateContentWidgets(String resourceType,
                                              int maxCount,
                                              String[] tags,
                                              boolean contentTailoringEnabled,
                                              ContentWidgetQueryResultListener contentWidgetQueryResultListener)
            throws ZBiMStateException {
        // Widget generation needs an available (not disabled) SDK. Results arrive through the
        // listener, not a return value.
        verifySDKAvailable();

        mZBiMInternal.getFragments(resourceType, maxCount, tags, contentTailoringEnabled, contentWidgetQueryResultListener);
    }


    /*
     We allow developers to interact with the
     ContentWidgetDelegate, so we are exposing this
     capability here (so it can be replaced).
    */
    public static void setContentWidgetDelegate( ContentWidgetDelegate delegate ) {
        // Setters like this only need initialization, so they also work while the SDK is disabled.
        verifySDKInitialized();
        mZBiMInternal.setContentWidgetDelegate( delegate );
    }

    public static void selectContentWidget( ContentWidget widget ) {
        verifySDKInitialized();
        mZBiMInternal.selectContentWidget( widget );
    }

    public static ContentWidget getSelectedContentWidget() {
        verifySDKInitialized();
        return mZBiMInternal.getSelectedContentWidget();
    }

    //
    // Validator
    //

    /**
     * Checks to make sure the SDK was initialized before using.
     */
    private static void verifySDKInitialized() throws ZBiMInvalidOperationException {
        // Initialization happens only through start, so this fails until start has returned.
        if (mZBiMInternal == null) {
            throw new ZBiMInvalidOperationException(SDK_NOT_INITIALIZED_ERROR);
        }
    }

    private static void verifySDKAvailable() throws ZBiMStateException {
        verifySDKInitialized();

        // Initialization is checked first, so an uninitialized SDK reports
        // ZBiMInvalidOperationException, not the disabled-state error.
        if (mZBiMInternal.isDisabled()) {
            throw new ZBiMStateException(SDK_IN_DISABLED_STATE_ERROR, ZBiMErrorType.SDKDisabledState,
                    null, "Content Hub cannot be displayed at this time.");
        }
    }

    public static void setContenthubStatusUiDelegate(ContenthubStatusUiDelegate delegate) {
        verifySDKInitialized();
        mZBiMInternal.setContenthubStatusUiDelegate(delegate);
    }

    public static void setContentSourceMode(ZBiMContentSourceMode contentSourceMode) {
        verifySDKInitialized();
        mZBiMInternal.setContentSourceMode(contentSourceMode);
    }

    public static ZBiMContentSourceMode getContentSourceMode() {
        verifySDKInitialized();
        return mZBiMInternal.getContentSourceMode();
    }

    public static void setLocationID(String locationID) {
        verifySDKInitialized();
        mZBiMInternal.setLocationID(locationID);
    }

    /**
     * Reconfigures the SDK with the given endpoint URLs.
     * @param urlConfig API config URL
     * @param urlPubkey Key exchange URL
     */
    public static void quickReconfig( String urlConfig, String urlPubkey ) {
        // Requires start to have run. There is no initialization check here, so an earlier call
        // dereferences a null mZBiMInternal.
        mZBiMInternal.quickReconfig( urlConfig, urlPubkey );
    }

    /**
     * Sets listener for events when Contenthub is closed
     * @param listener Contenthub listener
     */
    public static void setContentHubCloseListener(ContentHubCloseListener listener) {
        // As with quickReconfig, call this only after start, since no initialization check is
        // made.
        mZBiMInternal.setContentHubCloseListener(listener);
    }

}
