/*
 * Lists favorite resorts, each with a checkbox bound to the map's notifications_enabled string.
 * Toggling a checkbox sends the new state for that resort's sc_id to FavoritesManager. Rows report
 * disabled, and each checkbox finds its row through a tag that is reset on every bind.
 */
package com.renravel.snowreport.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.renravel.snowreport.R;
import com.renravel.snowreport.utilities.FavoritesManager;

import java.util.ArrayList;
import java.util.HashMap;

public class NotificationsListAdapter extends ArrayAdapter<HashMap<String, Object>>
{
	/**
	 * Topic prefix, the same one SnowReportApplication joins to resort ids.
	 */
	public static final String NOTIFICATION_KEY = "SnoCountry_";
	private Context mContext;

	public NotificationsListAdapter(Context context, int textViewResourceId, ArrayList<HashMap<String, Object>> items)
	{
		super(context, textViewResourceId, items);
		mContext = context;
	}

	@Override
	public boolean areAllItemsEnabled()
	{
		return false;
	}

	@Override
	public boolean isEnabled(int position)
	{
		return false;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View cell = convertView;

		if (cell == null)
		{
			LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			cell = inflater.inflate(R.layout.resortcell, null);
			CheckBox favorite = (CheckBox)cell.findViewById(R.id.checkbox);
			// The listener is attached once per inflated cell and reads its row from the checkbox
			// tag.
			favorite.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
			{
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
				{
					int position = (Integer)buttonView.getTag();
					Object item = getItem(position);
					if (item != null)
					{
						HashMap<String, Object> resort = (HashMap<String, Object>)item;
						FavoritesManager.getSharedManager().setResortNotificationsEnabled((String)resort.get("sc_id"), isChecked);
					}
				}
			});
		}

		TextView label = (TextView)cell.findViewById(R.id.label);
		label.setText(null);

		TextView distance = (TextView)cell.findViewById(R.id.distance);
		distance.setText(null);

		CheckBox favorite = (CheckBox)cell.findViewById(R.id.checkbox);
		// The tag is set before setChecked below, because setChecked fires the listener when the
		// state changes; the listener then writes back the value just read for this row.
		favorite.setTag(Integer.valueOf(position));

		HashMap<String, Object> item = getItem(position);
		if (item != null)
		{
			label.setText((String) item.get("name"));
			String notificationsEnabled = (String)item.get("notifications_enabled");
			// Boolean.valueOf is true only for "true", ignoring case; a missing or any other value
			// leaves the box unchecked.
			favorite.setChecked(notificationsEnabled != null ? Boolean.valueOf(notificationsEnabled).booleanValue() : false);
		}
		else
		{
			favorite.setChecked(false);
		}

		View layout = (View)cell.findViewById(R.id.cell);
		//note: padding is dropped when view is reused
		layout.setPadding(layout.getPaddingLeft(),layout.getPaddingTop(),layout.getPaddingRight(), 0);
		// Only the last row gets bottom padding equal to its top; every other row keeps the 0 set
		// just above.
		if (position == getCount()-1)
		{
			layout.setPadding(layout.getPaddingLeft(),layout.getPaddingTop(),layout.getPaddingRight(),layout.getPaddingTop());
		}

		return cell;
	}

}
