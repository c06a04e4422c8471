package com.renravel.snowreport;

import android.location.Location;
import android.os.Bundle;
import android.widget.ListView;

import com.renravel.snowreport.adapters.ResortListAdapter;
import com.renravel.snowreport.utilities.AscendingDistanceComparator;
import com.renravel.snowreport.utilities.ExitableActivity;
import com.renravel.snowreport.utilities.SupplementDatabaseHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

/*
 * This activity builds a list of resorts that the user can access
 * The resorts are either those near a location passed by the caller (sorted by distance)
 * or those of a region whose key is passed by the caller
 */
public class ResortPickerActivity extends ExitableActivity {
    /**
     * Filled once in onSuccessfulCreate, from either a location or a region.
     */
    private ArrayList<HashMap<String, Object>> mResorts = null;
    private Location mLocation;

    @Override
    public void onSuccessfulCreate(Bundle savedInstanceState) {

        setContentView(R.layout.resortpicker);

        registerBackButton(R.id.back);
        registerDoneButton(R.id.done, MainActivity.class);

        // A "location" extra takes precedence, and those results are sorted nearest first from
        // that same location.
        if (getIntent().getExtras() != null && getIntent().getExtras().getParcelable("location") != null) {
            mLocation = (Location) getIntent().getExtras().getParcelable("location");
            mResorts = SupplementDatabaseHelper.getSharedDatabaseHelper().getResortsNearLocation(mLocation);
            Collections.sort(mResorts, new AscendingDistanceComparator(mLocation));
        }
        else {
            // Without a location, region_key stays null unless the extra is present, and it is
            // passed to the query as is.
            String region_key = null;
            if (getIntent().getExtras() != null && getIntent().getExtras().getString("region_key") != null)
                region_key = getIntent().getExtras().getString("region_key");
            mResorts = SupplementDatabaseHelper.getSharedDatabaseHelper().getResortsForRegionId(region_key);
        }

        // bind list data to UI
        final ListView lv = (ListView) findViewById(R.id.resortList);
        lv.setAdapter(new ResortListAdapter(ResortPickerActivity.this,0, mResorts));

        //Track the view
        setMetricName("/ContentView/Settings/ResortPicker");

    }
}
