package com.renravel.corelib.ads.views;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.WrapperListAdapter;

import com.renravel.corelib.ads.interfaces.AdBlocker;

/**
 * AdAwareListView is a ListView that blocks ad updates on its adapter
 * while it is being measured (using setBlockAdUpdates), so that ads added
 * during measuring do not change the item count in the middle of the pass.
 */
public class AdAwareListView extends ListView {
    private static final String TAG = "AdAwareListView";

    public AdAwareListView(Context context) {
        super(context);
    }

    public AdAwareListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    public AdAwareListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        ListAdapter adapter;
        
        // When the list wraps its adapter (e.g. for header or footer views),
        // the ad blocking adapter is the wrapped one. If the adapter is not
        // a wrapper, the cast fails and the adapter itself is used.
        try {
            adapter = ((WrapperListAdapter)this.getAdapter()).getWrappedAdapter();
            
        } catch(Exception ex) {
            adapter = this.getAdapter();
            
        }
        
        blockAds(adapter, widthMeasureSpec, heightMeasureSpec);
    }
    
    /**
     * Measures the list with ad updates on the adapter turned off for the length of the pass. This
     * happens only when the adapter implements AdBlocker.
     */
    private void blockAds(ListAdapter adapter, int widthMeasureSpec, int heightMeasureSpec) {
        // With no adapter there is nothing to block, so the list is measured directly.
        if (adapter == null) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        
        try {
            AdBlocker adapterWithAd = (AdBlocker)adapter;
            
            // Blocking wraps only the measure call, and updates are switched back on as soon as
            // the pass returns.
            adapterWithAd.setBlockAdUpdates(true);
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            adapterWithAd.setBlockAdUpdates(false);
            
        } catch(ClassCastException ex) {
            Log.d(AdAwareListView.TAG, "Adapter does not ad block");
            
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
