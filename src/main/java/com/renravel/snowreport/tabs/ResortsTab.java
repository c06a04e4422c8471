/*
 * Lists the user's favorite resorts from FavoritesManager, with ads placed using the start and
 * spacing from the AndroidAdvertising/DefaultList config. The adapter is not built on create.
 * Instead, updateFavorites rebuilds it whenever favorites change (this activity registers as a
 * FavoritesListener) and on each verified resume. When there are no favorites, it shows a tappable
 * empty view that opens ChooseResortsActivity.
 */
package com.renravel.snowreport.tabs;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.renravel.corelib.ConfigManager;
import com.renravel.corelib.RenravelActivityBase;
import com.renravel.corelib.ads.AdManager;
import com.renravel.snowreport.ChooseResortsActivity;
import com.renravel.snowreport.R;
import com.renravel.snowreport.adapters.ResortsTabListAdapter;
import com.renravel.snowreport.utilities.FavoritesListener;
import com.renravel.snowreport.utilities.FavoritesManager;

import java.util.ArrayList;
import java.util.HashMap;

/** 
@brief ResortsTab

@how-to-use 
				This class is an class to display resorts items.
 */
public class ResortsTab extends RenravelActivityBase implements FavoritesListener
{
	private static final String ADVERTISING_KEY = "AndroidAdvertising";
	private static final String DEFAULT_LIST_KEY = "DefaultList";
	private static final String AD_START_KEY = "start";
	private static final String AD_SPACING_KEY = "spacing";
	
	private static final String RESORTS_APP_UNIQUE_KEY = "resorts";

	/**
	 * Static, so refreshListView can redraw the list of the most recent instance without needing a
	 * reference to it.
	 */
	private static ResortsTabListAdapter mAdapter;
	private TextView mEmpty;
	private ListView mListView;
	private ArrayList<FavoritesManager.ResortPair> mResortPairs;
	/**
	 * Kept as fields because updateFavorites needs them each time it builds a new adapter, long
	 * after onSuccessfulCreate returns.
	 */
	private int mFirstAdPos;
	private int mFutureAdSpacing;
	
	@SuppressWarnings("unchecked")
	@Override
	public void onSuccessfulCreate(Bundle savedInstanceState) 
	{
		Log.d("ResortsTab", "onSuccessfulCreate");

		setContentView(R.layout.resorts_tab);
		
		mListView = (ListView) findViewById(R.id.resorts_list_view);
		mHandler = new Handler();
		mEmpty = (TextView) findViewById(R.id.empty);
		mEmpty.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Intent i = new Intent()
									.setClass(getApplication(), ChooseResortsActivity.class);
				startActivity(i); 
			}
		});

		// set up ads (if enabled)

		mFirstAdPos = 1;
		// With no config values, the first ad goes at position 1 with a spacing of 4; a configured
		// spacing of 3 also gives 4.
		mFutureAdSpacing = 5 - 1;
		HashMap<String, Object> regions = (HashMap<String, Object>) ConfigManager.getInstance().hashmapForKey(ADVERTISING_KEY).get(DEFAULT_LIST_KEY);

		if (regions != null)
		{
			Integer startObject = (Integer) regions.get(AD_START_KEY);
			if (startObject != null)
			{
				mFirstAdPos = startObject.intValue();
			}

			Integer spacingObject = (Integer) regions.get(AD_SPACING_KEY);
			// hack that the list view uses. List view needs frequency. but the config uses spacing
			// to work around this I increment spacing by one here.
			if (spacingObject != null)
			{
				mFutureAdSpacing = spacingObject.intValue() + 1;
			}
		}

		// Registered here and removed in onDestroy, so favorites changes rebuild the list only
		// while this activity exists.
		FavoritesManager.getSharedManager().addListener(this);
	}

	@Override
	protected WebView getWebView()
	{
		return null;
	}
	
	public static void refreshListView()
	{
		if(mAdapter != null)
			mAdapter.notifyDataSetChanged();
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
		// Ads for the resorts section are removed each time the activity is paused.
		AdManager.getInstance().removeAds(RESORTS_APP_UNIQUE_KEY);
	}

	@Override
	protected String getAdSectionName()
	{
	    return RESORTS_APP_UNIQUE_KEY;
	}
	
	@Override
	protected ViewGroup getAdsViewGroup()
	{
		return null;
	}
	
	@Override
    public void onDestroy() 
    {
        Log.d("ResortsTab", "onDestroy");
	    super.onDestroy();
	    FavoritesManager.getSharedManager().removeListener(this);
    }

	@Override
	public void onFavoritesChanged()
	{
		Log.d("ResortsTab", "onFavoritesChanged");

		updateFavorites();
	}
	
	private void updateFavorites()
	{
		// Fetched again from FavoritesManager on each call, and a new adapter is built over it
		// every time rather than updating the old one.
		mResortPairs = FavoritesManager.getSharedManager().getResortsAsPairs();
		Log.d("ResortsTab", "setting adapter");
		mAdapter = new ResortsTabListAdapter(this, this, mResortPairs, RESORTS_APP_UNIQUE_KEY, mFirstAdPos, mFutureAdSpacing);
		mListView.setAdapter(mAdapter);

		// show the empty view only when there are no favorite resorts
		if (FavoritesManager.getSharedManager().getNumberOfResorts() > 0)
		    mEmpty.setVisibility(View.GONE);
		else
		    mEmpty.setVisibility(View.VISIBLE);
	}
	
	@Override
	protected void onStartedFromBackground()
	{
		// nothing to do here
	}
	
	@Override
	protected void onUnverifiedResume()
	{
		// While the key is locked, the list is not rebuilt; only a debug line is logged.
		if (isKeyLocked())
			log("ResortsTab", "onUnverifiedResume: resumed from start: key locked", Log.DEBUG);
		else
			onVerifiedResume();
	}
	
	/**
	 * Runs on each resume that passes the key check, discarding the old list data and adapter and
	 * rebuilding both from the current favorites.
	 */
	@Override
	protected void onVerifiedResume()
	{
		// clear the data set and repopulate
		
		if (mResortPairs != null)
		    mResortPairs.clear();
		
		// drop the old adapter (and its ads) before building a new one
		mListView.setAdapter(null);
		mAdapter = null;
		
		updateFavorites();
		
		// Notifies the adapter that updateFavorites just stored in the static field.
		refreshListView();
	}
}
