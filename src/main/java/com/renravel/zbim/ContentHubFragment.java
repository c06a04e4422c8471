/*
 * Runs a content hub inside a support Fragment so a host activity can embed it. The launch URI or
 * tag list comes from the fragment's arguments, under the extra keys defined by
 * ContentHubActivity. The hub is built in onCreateView, given any page-action and scroll listeners
 * stored before then, and registered as the active hub. Resume and pause are passed on, and the
 * hub is destroyed with the view. Back navigation is exposed so the host can route its back button
 * through the hub.
 */
package com.renravel.zbim;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.renravel.zbim.listeners.OnPageActionListener;
import com.renravel.zbim.listeners.OnScrollListener;
import com.renravel.zbi.utilities.ResourceUtility;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <h1>Content Hub Fragment</h1>
 *
 * <p>
 *     Fragment that hosts the content hub.  This fragment forwards fragment lifecycle events,
 *     and pause/resume messages to the content hub
 */
public class ContentHubFragment extends Fragment
{
    private static final Logger             logger                  = LoggerFactory.getLogger(ContentHubActivity.class);
    private OnPageActionListener            mOnPageActionListener;
    private OnScrollListener                mOnScrollListener;
    private ContentHub                      mContentHub;
    private ZBiMInternal                    mZBiMInternal;
    private StateManager                    mStateManager;

    /**
     * A null bundle is replaced by an empty one, so getArguments() is not null in onCreateView.
     */
    public static ContentHubFragment newInstance(Bundle bundle)
    {
        ContentHubFragment fragment = new ContentHubFragment();

        if (bundle != null)
        {
            fragment.setArguments(bundle);
        }
        else
        {
            // Always pass a bundle instance
            fragment.setArguments(new Bundle());
        }

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);

        Activity parentActivity = getActivity();

        View view = inflater.inflate(ResourceUtility.getLayoutByName(parentActivity, "activity_content_hub").intValue(), container, false);

        String contentHubLaunchURI = null;
        String[] contentHubTagOverrides = null;
        Bundle bundleParams = getArguments();

        // A fragment made directly, without newInstance, may have no arguments, which leaves both
        // launch values null.
        if (bundleParams != null)
        {
            contentHubLaunchURI  = bundleParams.getString(ContentHubActivity.EXTRA_URI);
            contentHubTagOverrides = bundleParams.getStringArray(ContentHubActivity.EXTRA_TAGS);
        }

        mContentHub = new ContentHub();
        mContentHub.setParentActivity(parentActivity);

        // Figure out which content hub to request
        if (contentHubLaunchURI != null)
        {
            // The URI takes priority over tags. Unlike the activity, an empty URI string or an
            // empty tag array is still passed on.
            mContentHub.setContentHubURI(contentHubLaunchURI);
        }
        else if (contentHubTagOverrides != null)
        {
            mContentHub.setContentHubTagOverrides(contentHubTagOverrides);
        }

        // The listener fields are read only here. Listeners set after the view is created are
        // stored but never reach this hub.
        mContentHub.setThirdPartyOnPageActionListener(mOnPageActionListener);
        mContentHub.setThirdPartyOnScrollListener(mOnScrollListener);

        Intent intent = parentActivity.getIntent();

        // The host activity's own intent is given to the hub.
        mContentHub.onCreate(savedInstanceState, intent, true, view);

        mZBiMInternal = ZBiMInternal.getInstance(parentActivity);
        mZBiMInternal.setActiveContentHub(mContentHub);
        mStateManager = mZBiMInternal.getStateManager();

        return view;
    }

    @Override
    public void onResume()
    {
        super.onResume();

        mContentHub.onResume();
    }

    @Override
    public void onPause()
    {
        super.onPause();

        mContentHub.onPause();
    }

    protected void contentHubResumeTimers()
    {
        if (mStateManager.hasSet(ZBiMState.UIVisibleShowingContent))
        {
            mContentHub.resumeCountingTimeForContentSession();
        }
    }

    protected void contentHubPauseTimers()
    {
        if (mStateManager.hasSet(ZBiMState.UIVisibleShowingContent))
        {
            mContentHub.pauseCountingTimeForContentSession();
        }
    }

    /**
     * The hub goes with the view, not the fragment. A later onCreateView builds and registers a
     * new hub.
     */
    @Override
    public void onDestroyView()
    {
        super.onDestroyView();

        mContentHub.onDestroy();
    }

    public void setOnPageActionListener(OnPageActionListener listener)
    {
        mOnPageActionListener = listener;
    }

    public void setOnScrollListener(OnScrollListener listener)
    {
        mOnScrollListener = listener;
    }

    /**
     * Both back methods need onCreateView to have run first, because the hub does not exist before
     * then.
     */
    public boolean canGoBack()
    {
        return mContentHub.canGoBack();
    }

    public void goBack()
    {
        mContentHub.goBack();
    }
}
