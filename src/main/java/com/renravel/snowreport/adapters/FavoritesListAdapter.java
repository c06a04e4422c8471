/*
 * Shows an add-resorts button row at position 0, followed by the favorite resorts. Each resort row
 * has a delete button that asks for confirmation and then removes the resort by its sc_id through
 * FavoritesManager. Positions are shifted by one: getCount adds one row, and getItem returns null
 * at 0 and otherwise the backing item at position minus one. Every row reports itself disabled, so
 * only the buttons inside rows respond to taps.
 */
package com.renravel.snowreport.adapters;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import com.renravel.snowreport.R;
import com.renravel.snowreport.utilities.FavoritesManager;

import java.util.ArrayList;
import java.util.HashMap;

public class FavoritesListAdapter extends ArrayAdapter<HashMap<String, Object>>
{
	private static final int TYPE_RESORT = 0;
	private static final int TYPE_ADD_RESORTS = 1;
	
	private Context mContext;
	private View.OnClickListener mAddResortsBtnListener;

	public FavoritesListAdapter(Context context, int textViewResourceId, ArrayList<HashMap<String, Object>> items, View.OnClickListener listener)
	{
		super(context, textViewResourceId, items);
		mContext = context;
		mAddResortsBtnListener = listener;
	}
	
	@Override
	public boolean areAllItemsEnabled()
	{
		// Whole rows are never selectable; taps go to the buttons inside them.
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
		return (getItemViewType(position) == TYPE_ADD_RESORTS ? formatAddResortButton(position, convertView, parent) : formatResort(position, convertView, parent));
	}
	
	private View formatResort(int position, View convertView, ViewGroup parent)
	{
		View cell = convertView;

		if (cell == null)
		{
			LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			cell = inflater.inflate(R.layout.favoritecell, null);
			ImageButton deleteButton = (ImageButton)cell.findViewById(R.id.deleteButton);
			// The listener is attached once per inflated cell. It reads the row from the tag reset
			// on every bind, so a recycled cell acts on the resort it currently shows.
			deleteButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// The tag is the adapter position; getItem subtracts one to reach the backing
					// list.
					int position = (Integer)v.getTag();
					final HashMap<String, Object> item = getItem(position);
					if (item != null)
					{
						AlertDialog.Builder alert = new AlertDialog.Builder(mContext);
						alert.setMessage("Are you sure you want to remove this resort from your favorites?");
						alert.setCancelable(false);

						alert.setPositiveButton("Yes", new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int id)
							{
								// Removes the favorite by its sc_id through the shared
								// FavoritesManager.
								FavoritesManager.getSharedManager().removeResortWithId((String)item.get("sc_id"));
							}
						});
						alert.setNegativeButton("No",null);

						AlertDialog dialog = alert.create();
						dialog.show();
					}
				}
			});
		}

		TextView label = (TextView)cell.findViewById(R.id.label);
		// Cleared first, so a recycled cell shows no earlier name when the item is null.
		label.setText(null);
		
		ImageButton deleteButton = (ImageButton)cell.findViewById(R.id.deleteButton);
		deleteButton.setTag(Integer.valueOf(position));

		HashMap<String, Object> item = getItem(position);
		if (item != null)
		{
			String resortName = (String)item.get("name");
			if (resortName == null)
			{
				// Used when the resort map has no name entry.
				resortName = getContext().getString(R.string.resort_not_found);
			}
			label.setText(resortName);
		}
		
		View layout = (View)cell.findViewById(R.id.cell);
		// Bottom padding is reset to 0 because a recycled cell may still carry the last row's
		// padding. Only the last row gets bottom padding equal to its top; with 3 resorts,
		// getCount is 4, so that is position 3.
		layout.setPadding(layout.getPaddingLeft(), layout.getPaddingTop(), layout.getPaddingRight(), 0);
		if (position == getCount()-1)
		{
			layout.setPadding(layout.getPaddingLeft(), layout.getPaddingTop(), layout.getPaddingRight(), layout.getPaddingTop());
		}

		return cell;
	}

	private View formatAddResortButton(int position, View convertView, ViewGroup parent)
	{
		View cell = convertView;

		if (cell == null)
		{
			LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// The button listener is set once, when the cell is inflated.
			cell = (View)inflater.inflate(R.layout.newresort_button, null);
			
			TextView newResortsBtn = (TextView)cell.findViewById(R.id.newResortsButton);
			newResortsBtn.setOnClickListener(mAddResortsBtnListener);
		}

		return cell;
	}

	@Override
	public int getCount()
	{
		// Offset the listview count by 1 for the add button. 
		return super.getCount() + 1;
	}
	
	@Override
	public HashMap<String, Object> getItem(int position) {
		// Example: position 1 returns backing item 0; position 0 is the button row and has no
		// item.
		return (position == 0 ? null : super.getItem(position-1));
	}

	@Override
	public long getItemId(int position) {
		// Used to move list position for the position of the first item in the actual list
		// But this breaks the header, since it the header is position 0
		// and the list starting at -1.
		return position-1;
	}

	@Override
	public int getViewTypeCount()
	{
		return 2;
	}

	@Override
	public int getItemViewType(int position)
	{
		// Position 0 is always the button row, so recycling keeps it apart from resort cells.
		return (position == 0 ? TYPE_ADD_RESORTS : TYPE_RESORT);
	}

	@Override
	public boolean isEmpty()
	{
		// Never empty, because the button row is always present.
		return false;
	}
}
