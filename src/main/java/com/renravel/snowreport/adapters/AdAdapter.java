/*
 * Base list adapter that places ad rows among the caller's items. It copies the items, keeps an
 * ad-free snapshot, and inserts an AdContentItem placeholder at a first position and then every
 * spacing positions after it; ads are inserted only when the spacing is above 1. getView checks
 * each element: placeholders get a row holding an InlineAdView, and all other elements are drawn
 * by the subclass's formatItem.
 */
package com.renravel.snowreport.adapters;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;

import com.renravel.corelib.RenravelActivityBase;
import com.renravel.corelib.ads.views.mraid.InlineAdView;
import com.renravel.snowreport.R;
import com.renravel.snowreport.data.AdContentItem;
import com.renravel.snowreport.utilities.Refreshable;

import java.util.ArrayList;
import java.util.List;

public abstract class AdAdapter<T> extends BaseAdapter implements Refreshable {

    private final static String TAG = "AdAdapter";

    private static final int TYPE_ITEM   = 0;
    private static final int TYPE_AD     = 1;

    protected Context mContext;
    protected RenravelActivityBase mBase;
    /**
     * Holds the items with ads already inserted; every adapter position indexes this list.
     */
    protected List<T> mItems;
    /**
     * Snapshot taken before any ad is inserted, for use by subclasses.
     */
    protected List<T> mItemsWithoutAds;
    protected String mSection;

    protected int mFirstAdPos;
    protected int mFutureAdSpacing;

    public AdAdapter(Context context, RenravelActivityBase b, List<T> items, String sectionKey, int adInitialPosition, int adSpacing) {
        super();

        mContext = context;
        mBase = b;
        // Works on a copy, so inserting ads leaves the caller's list unchanged.
        this.mItems = new ArrayList<T>();
        this.mItems.addAll(items);
        mSection = sectionKey;
        mFirstAdPos = adInitialPosition;
        mFutureAdSpacing = adSpacing;
        insertAds();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        T item = getItem(position);

        View view;
        // The row kind is chosen from the element's type, not from getItemViewType.
        if(item instanceof AdContentItem) {
            Log.d(TAG, "Getting ad for position " + position);
            // Get an Ad view
            view = formatAd(position, convertView, parent);
        } else {
            Log.d(TAG, "Getting item for position " + position);
            // Get an item view.
            view = formatItem(position, convertView, parent, item);
        }

        return view;
    }

    protected View formatAd(int position, View convertView, ViewGroup parent) {
        Log.d(TAG, "formatAd");
        View cell = convertView;

        // Only a new cell creates and initialises an InlineAdView, and it keeps that view in its
        // tag.
        if (cell == null)
        {
            Log.d(TAG, "Need new ad for section " + mSection);
            LayoutInflater inflater = LayoutInflater.from(mContext);
            cell = inflater.inflate(R.layout.inline_ad_row, null);
            InlineAdView ad = new InlineAdView(mContext);
            ad.setSectionName(mSection);
            ad.init();
            cell.setTag(ad);
            RelativeLayout placeholder = (RelativeLayout)cell.findViewById(R.id.inline_ad);
            placeholder.addView(ad);
        }
        else {
            Log.d(TAG, "Already have ad");
            InlineAdView ad = (InlineAdView)cell.getTag();
            // A recycled ad cell keeps its ad view and only asks it to update.
            ad.updateWithCacheBusting();
        }

        return cell;
    }

    @Override
    public void refresh(Object object) {
        Log.d(TAG, "refresh");
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public T getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // Uses the same rule as insertAds. Example: first 2 and spacing 5 give ad positions 2, 7
        // and 12, and so on.
        if (mFutureAdSpacing > 1
                && (position == mFirstAdPos
                || (position > mFirstAdPos && ((position - mFirstAdPos) % mFutureAdSpacing == 0)))) {
            return TYPE_AD;
        } else {
            return TYPE_ITEM;
        }
    }

    @Override
    public boolean isEmpty() {
        // Counts ad placeholders too, so a list of only ads is not empty.
        return (mItems.size() == 0);
    }

    protected abstract View formatItem(int position, View convertView, ViewGroup parent, T item);

    protected void insertAds() {
        mItemsWithoutAds = new ArrayList<T>();
        mItemsWithoutAds.addAll(mItems);
        if (mFutureAdSpacing > 1) {
            // Size grows with each insertion. Example: 10 items, first 2, spacing 5 inserts at 2
            // (size 11) and at 7 (size 12), then stops because 12 is not below 12. A spacing check
            // above 1 also keeps the step positive.
            for (int i=mFirstAdPos; i < mItems.size(); i+=mFutureAdSpacing) {
                // Because of type erasure this unchecked cast does not fail here; placeholders are
                // told apart later with instanceof.
                mItems.add(i, (T)new AdContentItem(mSection));
            }
        }
    }
}
