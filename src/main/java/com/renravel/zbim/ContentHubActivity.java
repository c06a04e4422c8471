/*
 * Runs a content hub as a full activity locked to portrait, registers it as the active hub with
 * the shared ZBiMInternal, and passes stop, resume, pause and destroy on to it. An intent that
 * names a target can arrive at creation or later through onNewIntent. The target is a VIEW data
 * URI, a URI extra or a tag list. It is copied into the hub's launch settings, and the intent is
 * then cleared so it is not used twice. Back presses step back through the web view's history
 * before leaving the activity.
 */
package com.renravel.zbim;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import com.renravel.zbi.utilities.ResourceUtility;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <h1>Content Hub Activity</h1>
 *
 * <p>
 *     Activity that hosts the content hub.  This activity forwards lifecycle events such as pause and resume
 *     to the content hub and handles incoming launch intents.
 */
public class ContentHubActivity extends Activity
{
    public  static final String             TAG                     = "ContentHubActivity";
    /**
     * The extra keys carry the TAG prefix. ContentHubFragment reads the same keys from its
     * arguments bundle.
     */
    public  static final String             EXTRA_URI               = TAG + ".launchpad_uri";
    public  static final String             EXTRA_TAGS              = TAG + ".launchpad_tags";
    private static final String             SCHEME_HTTPS            = "https";
    private static final String             SCHEME_HTTP             = "http";
    private static final String             SCHEME_ZBIMDB           = "zbimdb";
    private static final Logger             logger                  = LoggerFactory.getLogger(ContentHubActivity.class);
    private              ContentHub         mContentHub;
    private              ZBiMInternal       mZBiMInternal;
    private              StateManager       mStateManager;

    @Override
    protected void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        mContentHub = new ContentHub();
        mContentHub.setParentActivity(this);

        // The target must be applied before the hub's onCreate so the hub starts at the requested
        // place. Because redirecting clears the intent, the getIntent() passed below is then the
        // empty replacement.
        if (hasTarget(getIntent()))
        {
            redirectIncomingIntent(getIntent());
        }

        View view = getLayoutInflater().inflate(ResourceUtility.getLayoutByName(this, "activity_content_hub").intValue(), null);

        mContentHub.onCreate(savedInstanceState, getIntent(), false, view);

        // Registration makes this hub the one that other code, such as ContentItemLoadedReporter,
        // reaches through getActiveContentHub.
        mZBiMInternal = ZBiMInternal.getInstance(this);

        mZBiMInternal.setActiveContentHub(mContentHub);

        mStateManager = mZBiMInternal.getStateManager();
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);

        // Keeps getIntent() current so later reads see this intent and not the launch intent.
        setIntent(intent);

        if (hasTarget(intent))
        {
            redirectIncomingIntent(intent);

            // The hub is reloaded only when a target was found. Other new intents are stored but
            // change nothing shown.
            mContentHub.loadHub();
        }
    }

    @Override
    protected void onStop()
    {
        mContentHub.onStop();
        super.onStop();
    }

    @Override
    protected void onResume()
    {
        mContentHub.onResume();
        super.onResume();
    }

    @Override
    protected void onPause()
    {
        mContentHub.onPause();
        super.onPause();
    }

    /**
     * True for ACTION_VIEW with data, or when either extra key is present under any action. An
     * extra with an empty value still counts, and then redirectIncomingIntent may set nothing.
     */
    protected boolean hasTarget(Intent intent)
    {
        return (Intent.ACTION_VIEW.equals(intent.getAction()) && (intent.getData() != null)) ||
               (intent.hasExtra(EXTRA_URI) || intent.hasExtra(EXTRA_TAGS));
    }

    /**
     * Priority is the URI extra, then the data URI, then the tags. Empty strings and empty arrays
     * are skipped. Example: an intent with both a data URI and a URI extra launches the extra.
     * Afterwards the activity's intent is replaced with an empty one, so hasTarget is false for
     * it.
     */
    protected void redirectIncomingIntent(final Intent intent)
    {
        String btnURI   = intent.getDataString();
        String extraURI = intent.getStringExtra(EXTRA_URI);
        String[] extraTags = intent.getStringArrayExtra(EXTRA_TAGS);

        if (extraURI != null && !extraURI.isEmpty())
        {
            //Use the intent extra to launch
            mContentHub.setContentHubURI(extraURI);
        }
        else if ((btnURI != null) && (!btnURI.isEmpty()))
        {
            //Use the intent data URI to launch
            mContentHub.setContentHubURI(btnURI);
        }
        else if (extraTags != null && extraTags.length > 0)
        {
            //Request launchpad with tags
            logger.debug("directIncomingIntent()...  Setting via tags.");
            mContentHub.setContentHubTagOverrides(extraTags);
        }

        // set an empty intent so redirect does not happen again
        setIntent(new Intent());
    }

    /**
     * Content-session timing is resumed only while the state manager reports content is showing.
     * The pause method below uses the same check.
     */
    protected void contentHubResumeTimers()
    {
        //Content metrics...
        if (mStateManager.hasSet(ZBiMState.UIVisibleShowingContent))
        {
            mContentHub.resumeCountingTimeForContentSession();
        }
    }

    protected void contentHubPauseTimers()
    {
        //Content metrics...
        if (mStateManager.hasSet(ZBiMState.UIVisibleShowingContent))
        {
            mContentHub.pauseCountingTimeForContentSession();
        }
    }

    @Override
    protected void onDestroy()
    {
        mContentHub.onDestroy();

        super.onDestroy();
    }

    @Override
    public void onBackPressed()
    {
        // The web view may be null before the hub has built it, so the default back behavior is
        // used then.
        WebView webView = mContentHub.getWebView();

        if (webView != null && webView.canGoBack())
        {
            webView.goBack();
        }
        else
        {
            super.onBackPressed();
        }
    }
}
