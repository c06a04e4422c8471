/*
 * Shows news ContentItems with ad rows mixed in. Each row shows the item's headline and a date
 * looked up through ContentItemDAO. A tap opens NewsItemDetailActivity with the item's primary key
 * and the news section key. The constructor also hands the ad-free list to
 * ContentItemDetailActivity as its article list.
 */
package com.renravel.snowreport.adapters;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.renravel.corelib.RenravelActivityBase;
import com.renravel.database.ContentItemDAO;
import com.renravel.database.DatabaseManager;
import com.renravel.snowreport.NewsItemDetailActivity;
import com.renravel.snowreport.R;
import com.renravel.woven.ContentItem;
import com.renravel.woven.ContentItemDetailActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class NewsTabListAdapter extends AdAdapter<ContentItem> implements AdapterView.OnItemClickListener
{
	private final static String TAG = "NewsTabListAdapter";
	private final static String NEWS_APP_UNIQUE_KEY = "news";
	private LayoutInflater mInflator;
	protected DatabaseManager mDm;

	public static String getDateString(Date d)
	{
		// Formats as the full month name, the day without padding, and a four-digit year, using
		// the shared static formatter.
		return FORMATDATE.format(d);
	}
	
	protected static SimpleDateFormat FORMATDATE = new SimpleDateFormat("MMMM d, yyyy");
	protected static SimpleDateFormat FORMATTIME = new SimpleDateFormat("h:mm a");

	public NewsTabListAdapter(Context context, RenravelActivityBase base, List<ContentItem> items, DatabaseManager dm, String section, int adPos, int adSpacing)
	{
		super(context, base, items, section, adPos, adSpacing);
		this.mInflator = LayoutInflater.from(context);
		this.mDm = dm;
		// mItemsWithoutAds is filled by insertAds in the super constructor, so it is ready here.
		ContentItemDetailActivity.setArticleList(mItemsWithoutAds);
	}

	@Override
	protected View formatItem(int position, View convertView, ViewGroup parent, ContentItem item)
	{
		Log.d(TAG, "formatItem");
		View cell = convertView;

		if (cell == null)
		{
			cell = mInflator.inflate(R.layout.news_item, null);
		}

		ViewHolder holder;
		// The holder is built once per cell and kept in its tag, so later binds skip the
		// findViewById lookups.
		if (cell.getTag() == null)
		{
			holder = new ViewHolder();
			holder.newsItemHeadline = (TextView) cell.findViewById(R.id.newsItemHeadline);
			holder.newsItemDate = (TextView) cell.findViewById(R.id.newsItemDate);
			cell.setTag(holder);
		}
		else
		{
			holder = (ViewHolder) cell.getTag();
		}

		ContentItem thisItem = getItem(position);

		holder.newsItemHeadline.setText(thisItem.getTitle());
		// The date is fetched from the database manager on every bind, not cached.
		holder.newsItemDate.setText(getDateString(ContentItemDAO.getInstance().getDateForContentItem(item, mDm)));

		return cell;
	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View v, int position, long id)
	{
		Intent intent = new Intent(mContext, NewsItemDetailActivity.class);
		// Positions count ad rows, so the item is read from the list that includes ads.
		intent.putExtra("EXTRA_ARTICLE_ID", getItem(position).getPrimaryKey());
		intent.putExtra("sectionKey", NEWS_APP_UNIQUE_KEY);
		mContext.startActivity(intent);
	}

	private static class ViewHolder
	{
		TextView newsItemHeadline;
		TextView newsItemDate;
	}
}
