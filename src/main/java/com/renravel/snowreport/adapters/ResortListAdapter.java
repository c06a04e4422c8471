/*
 * Binds resort maps into cells showing a name, an optional distance and a favorite check box that
 * adds or removes the resort through the shared FavoritesManager. Rows themselves are not
 * selectable; interaction goes through the check box. One checked-change listener is attached per
 * inflated cell and finds its resort through the position stored in the box's tag, which getView
 * refreshes on every bind. Checking a box may show a one-time notice, remembered in default shared
 * preferences under "firstFavorite", and a limit warning that unchecks the box again.
 */
package com.renravel.snowreport.adapters;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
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

public class ResortListAdapter  extends ArrayAdapter<HashMap<String, Object>> {

    private Context mContext;

    public ResortListAdapter(Context context, int textViewResourceId, ArrayList<HashMap<String, Object>> objects) {
        super(context, textViewResourceId, objects);

        this.mContext = context;
    }
    
    @Override
    public boolean isEnabled(int position) {
        return false;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;

        if (v == null) {
            LayoutInflater vi = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.resortcell, null);
            
            CheckBox favoriteCheckBox = (CheckBox) v.findViewById(R.id.checkbox);
            // Attached once per inflated cell; since the cell is recycled across positions, the
            // handler reads the current position from the tag instead of capturing it.
            favoriteCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // getView sets the tag before calling setChecked, and setChecked runs this
                    // handler whenever it changes the box's state, so the tag holds the position
                    // being bound.
                    int i = (Integer) buttonView.getTag();
                    HashMap<String, Object> resort;
                    if ((resort = (getItem(i))) != null) {
                        if (isChecked) {
                            // Display a warning for when favorited
                            // for the first time
                            boolean firstTime = PreferenceManager
                                    .getDefaultSharedPreferences(mContext).getBoolean("firstFavorite", true);
                            if (firstTime) {
                                SharedPreferences.Editor editor = PreferenceManager
                                        .getDefaultSharedPreferences(mContext).edit();
                                editor.putBoolean("firstFavorite", false);
                                // commit writes synchronously, so the flag is stored before the
                                // dialog appears and the notice is shown at most once.
                                editor.commit();
                                AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                                builder.setMessage(mContext.getString(R.string.notifications_warning))
                                        .setCancelable(false)
                                        .setPositiveButton(mContext.getString(R.string.ok),
                                                new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog,
                                                            int which) {
                                                    }
                                                });
                                AlertDialog alert = builder.create();
                                alert.show();
                            }

                            FavoritesManager manager = FavoritesManager.getSharedManager();
                            // A false return is treated as the favorites limit being reached.
                            if (!manager.addResortWithId((String) resort.get("sc_id"))) {
                                // Display a warning for when
                                // the maximum number of favorites is reached
                                AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                                builder.setMessage(
                                        mContext.getString(R.string.maximum_favorites_warning))
                                        .setCancelable(false)
                                        .setPositiveButton(mContext.getString(R.string.ok), null);
                                AlertDialog alert = builder.create();
                                alert.show();

                                // Unchecking re-enters this handler with isChecked false, which
                                // runs the remove branch for the same sc_id.
                                buttonView.setChecked(false);
                            }
                        } else {
                            FavoritesManager.getSharedManager()
                                    .removeResortWithId((String) resort.get("sc_id"));
                        }
                    }
                }
            });
        }

        TextView label = (TextView) v.findViewById(R.id.label);
        // Label and distance are cleared so a recycled cell never keeps the previous resort's
        // text, including when the new item has no distance.
        label.setText(null);
        TextView distance = (TextView) v.findViewById(R.id.distance);
        distance.setText(null);
        CheckBox favoriteCheckBox = ((CheckBox) v.findViewById(R.id.checkbox));
        // Must be set before the setChecked calls below, since they can fire the listener, which
        // reads this tag to find the resort.
        favoriteCheckBox.setTag(Integer.valueOf(position));

        // set the proper resort data for the cell
        HashMap<String, Object> resort;
        if ((resort = (getItem(position))) != null) {
            label.setText((String) resort.get("name"));
            if (resort.get("distance") != null) {
                Double distanceValue = (Double) resort.get("distance");
                if (PreferenceManager.getDefaultSharedPreferences(mContext).getBoolean("distanceInches", true)) {
                    // "distanceInches" defaults to true, choosing miles. Distance is divided by
                    // 1609.344, the metres in a mile, so it is taken as metres; e.g. 3218.688
                    // becomes 2 mi, and intValue truncates, so 1.9 mi shows as 1 mi.
                    distanceValue = distanceValue / 1609.344;
                    distance.setText(distanceValue.intValue() + " mi.");
                } else {
                    // Metric branch: 2500 gives 2.5, shown as 2 km after truncation.
                    distanceValue = distanceValue / 1000;
                    distance.setText(distanceValue.intValue() + " km");
                }
            }
            favoriteCheckBox
                    .setChecked(FavoritesManager.getSharedManager().hasResortWithId((String) resort.get("sc_id")));

        } else {
            favoriteCheckBox.setChecked(false);
        }

        // Padding for last cell
        View v2 = v.findViewById(R.id.cell);
        // Bottom padding is reset to 0 on every bind since cells are recycled; only the last
        // position gets bottom padding equal to its top padding.
        v2.setPadding(v2.getPaddingLeft(), v2.getPaddingTop(), v2.getPaddingRight(), 0);
        if (position == this.getCount() - 1) {
            v2.setPadding(v2.getPaddingLeft(), v2.getPaddingTop(), v2.getPaddingRight(), v2.getPaddingTop());
        }

        return v;
    }
}
