/*
 * Shows a list of regions as clickable text cells, optionally preceded by one extra "Near Me" cell
 * at position 0. A non-null Near Me listener switches the count, item, id, view-type and emptiness
 * methods into a mode where list positions are shifted by one relative to the backing array.
 * getView dispatches on getItemViewType to one of two formatters. Each region cell carries its
 * region map as the view tag, so the single shared region listener can tell which region was
 * tapped.
 */
package com.renravel.snowreport.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.renravel.snowreport.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Array adapter for the region list with an option buttons (eg. 'NearMe')
 * 
 */
public class RegionListAdapter extends ArrayAdapter<HashMap<String, Object>> {
    
    // constants
    private static final String TAG = "RegionListAdapter";
    /**
     * View type ids returned by getItemViewType; they must stay within 0 to getViewTypeCount() -
     * 1.
     */
    private static final int TYPE_REGION = 0;
    private static final int TYPE_NEARME = 1;
    
    // private variables
    private View.OnClickListener regionBtnListener;
    /**
     * Null means no Near Me cell; getCount, getItem, getItemId, getViewTypeCount, getItemViewType
     * and isEmpty all branch on this field.
     */
    private View.OnClickListener nearMeBtnListener;

    public RegionListAdapter(Context context, int textViewResourceId, ArrayList<HashMap<String, Object>> objects, View.OnClickListener rgnListener, View.OnClickListener nrMeListener) {
        super(context, textViewResourceId, objects);
        regionBtnListener = rgnListener;
        nearMeBtnListener = nrMeListener;
    }

    /**
     * Retrieve a region or a near me cell depending on the position in the list
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        
        switch (getItemViewType(position)) {
            case TYPE_NEARME:
                return formatNearMeButton(position, convertView, parent);
            default:
                return formatRegion(position, convertView, parent);
        }
    }
    
    
    /**
     * Formats region
     */
    private View formatRegion(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        
        if (v == null) {
            LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.regioncell, null);
        }
        
        TextView btn = (TextView) v.findViewById(R.id.regionBtn);

        // Cleared first because a recycled cell may still show the previous region's text; when
        // the item is null the cell stays blank and keeps its old listener and tag.
        btn.setText(null);
        btn.setAllCaps(false);
        HashMap<String, Object> o = getItem(position);
        if (o!= null) {
            btn.setText((String) o.get("name"));
            btn.setOnClickListener(regionBtnListener);
            btn.setTag(getItem(position));
        }

        
        // Padding for last cell
        View v2 = v.findViewById(R.id.cell);
        // Bottom padding is reset to 0 on every bind because a recycled view may have been the
        // last row; only the final position gets bottom padding equal to its top padding.
        v2.setPadding(v2.getPaddingLeft(), v2.getPaddingTop(), v2.getPaddingRight(), 0);
        if (position == this.getCount() - 1) {
            v2.setPadding(v2.getPaddingLeft(), v2.getPaddingTop(), v2.getPaddingRight(), v2.getPaddingTop());
        }
        
        return v;
    }
    
    /**
     * Formats the first cell as a Near Me button
     */
    private View formatNearMeButton(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        
        if (v == null) {
            LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.nearme_button, null);
            
            TextView nearMeButton = (TextView) v.findViewById(R.id.nearMeButton);
            nearMeButton.setAllCaps(false);
            // The listener is wired only at inflation; this works because two view types keep Near
            // Me views from being recycled as region cells, and the reverse.
            nearMeButton.setOnClickListener(nearMeBtnListener);
        }
        return v;
    }
    
    @Override
    public int getCount() {
        if (nearMeBtnListener != null) {
            // One extra row for the Near Me cell, e.g. 3 regions give a count of 4.
            return super.getCount() + 1;
        }
        else {
            return super.getCount();
        }
    }
    
    @Override
    public HashMap<String, Object> getItem(int position) {
        if (nearMeBtnListener != null) {
            // Position 0 is the Near Me cell, which has no map; positions 1..n map to array
            // indexes 0..n-1, so position 2 returns the second region.
            if (position == TYPE_REGION) {
                return null;
            }
            else {
                return super.getItem(position - 1);
            }
        }
        else {
            return super.getItem(position);
        }
    }
    
    @Override
    public long getItemId(int position) {
        if (nearMeBtnListener != null) {
            // The Near Me row gets id -1 and region rows get their array index.
            return position - 1;
        }
        else {
            return position;
        }
    }
    
    @Override
    public int getViewTypeCount() {
        if (nearMeBtnListener != null) {
            // Two types give the list separate recycle pools for the region and Near Me layouts.
            return 2;
        }
        else {
            return 1;
        }
    }
    
    @Override
    public int getItemViewType(int position) {
        if (nearMeBtnListener != null && position == 0) {
            return TYPE_NEARME;
        }
        
        return TYPE_REGION;
    }
    
    @Override
    public boolean isEmpty() {
        if (nearMeBtnListener != null) {
            // Never empty in Near Me mode, so the list still shows the button when there are no
            // regions.
            return false;
        }
        else {
            return super.isEmpty();
        }
    }
}
