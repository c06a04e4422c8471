/*
 * Shows the children of the content item whose app unique id is "news" in a list. Rows come from a
 * NewsTabListAdapter, which also takes the ad start position and spacing read from the
 * AndroidAdvertising/DefaultList config. The adapter is kept in a static field so refreshListView
 * can redraw the list from anywhere after the data changes.
 */
package com.renravel.snowreport.tabs;

import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;

import com.renravel.corelib.ConfigManager;
import com.renravel.corelib.RenravelActivityBase;
import com.renravel.corelib.RenravelApplicationBase;
import com.renravel.database.ContentItemDAO;
import com.renravel.database.DatabaseManager;
import com.renravel.snowreport.R;
import com.renravel.snowreport.adapters.NewsTabListAdapter;
import com.renravel.woven.ContentItem;

import java.util.ArrayList;
import java.util.HashMap;

/** 
@brief NewsTab

@how-to-use 
				This class is an class to display news items.
 */
public class NewsTab extends RenravelActivityBase
{
	/**
	 * Static, so refreshListView reaches the adapter of the most recently created NewsTab without
	 * needing a reference to it.
	 */
	private static NewsTabListAdapter mAdapter;
	private ListView mListView;
	private ArrayList<ContentItem> mNewsItems;
	
	private static final String ADVERTISING_KEY = "AndroidAdvertising";
	private static final String DEFAULT_LIST_KEY = "DefaultList";
	private static final String AD_START_KEY = "start";
	private static final String AD_SPACING_KEY = "spacing";
	
	private static final String NEWS_APP_UNIQUE_KEY = "news";
	

	@SuppressWarnings("unchecked")
	@Override
	public void onSuccessfulCreate(Bundle savedInstanceState) 
	{
		Log.d("NewsTab", "onSuccessfulCreate");

		setContentView(R.layout.news_tab);
		mListView = (ListView) findViewById(R.id.news_list_view);
		mHandler = new Handler();
		
		DatabaseManager database = ((RenravelApplicationBase) getApplication()).getDatabaseManager();
		ContentItem parent = ContentItemDAO.getInstance().findByAppUniqueId(NEWS_APP_UNIQUE_KEY, database);
		// Starts empty so the adapter still gets a list when no "news" item exists.
		mNewsItems = new ArrayList<ContentItem>();
		if(parent != null)
		{
		    mNewsItems = ContentItemDAO.getInstance().findChildren(parent, database);
		}

		// set up ads (if enabled)
		int firstAdPos = 1;
		int futureAdSpacing = 5 - 1;
		// The start and spacing values must be stored as Integer; any other type throws
		// ClassCastException at the casts below.
		HashMap<String, Object> regions = (HashMap<String, Object>) ConfigManager.getInstance().hashmapForKey(ADVERTISING_KEY).get(DEFAULT_LIST_KEY);

		if (regions != null)
		{
			Integer startObject = (Integer) regions.get(AD_START_KEY);
			if (startObject != null)
			{
				firstAdPos = startObject.intValue();
			}

			Integer spacingObject = (Integer) regions.get(AD_SPACING_KEY);
			// hack that the list view uses. List view needs frequency. but the config uses spacing
			// to work around this I increment spacing by one here.
			if (spacingObject != null)
			{
				// For example, a configured spacing of 3 gives 4, the same value as the default
				// used when no spacing entry exists.
				futureAdSpacing = spacingObject.intValue() + 1;
			}
		}

		mAdapter = new NewsTabListAdapter(this, this, mNewsItems, database, NEWS_APP_UNIQUE_KEY, firstAdPos, futureAdSpacing);
		Log.d("NewsTab", "setting adapter");
		// The adapter handles item clicks as well as supplying the rows.
		mListView.setOnItemClickListener(mAdapter);
		mListView.setAdapter(mAdapter);
		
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
	protected String getAdSectionName()
	{
	    return "news";
	}
	
	@Override
	protected ViewGroup getAdsViewGroup()
	{
		return null;
	}
}
