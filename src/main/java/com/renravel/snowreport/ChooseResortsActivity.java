/*
 * Lists regions from the supplement database for an optional region_key and drills down on a tap:
 * a region with children reopens this screen for that region with NearMe hidden, and any other
 * region opens ResortPickerActivity. The NearMe button requests fixes from the enabled GPS and
 * network providers and arms a 30-second Timer that falls back to the newest last-known location
 * from all providers. A fix or the fallback ends in locationUpdated, which cancels the timer,
 * removes the updates and posts to the main thread to open ResortPickerActivity with the location
 * or show an error dialog. The two entry points are synchronized because the timer runs on its own
 * thread, and onDestroy cancels anything still pending.
 */
package com.renravel.snowreport;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.renravel.snowreport.adapters.RegionListAdapter;
import com.renravel.snowreport.utilities.ExitableActivity;
import com.renravel.snowreport.utilities.SupplementDatabaseHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class ChooseResortsActivity extends ExitableActivity {
    /**
     * Region maps read by key: "id" is passed on as region_key, and a non-null "children" marks a
     * region with subregions.
     */
    private ArrayList<HashMap<String, Object>> regions = null;

    // Start Renravel NearMe feature
    public static final String EXTRA_SHOW_DISCLAIMER = "show_disclaimer"; 

    /**
     * Written under the lock in locationUpdated and read by the Runnable it posts to the main
     * thread.
     */
    private Location lastKnownLocation;
    private LocationManager locationManager;
    private LocationListener locationListener;
    private Timer locationTimer;
    /**
     * Created during onSuccessfulCreate, so its posts run on that thread's looper, where views can
     * be touched.
     */
    private Handler locationHandler;
    // End Renravel NearMe feature

    @Override
    protected void onSuccessfulCreate(Bundle savedInstanceState) {
        setContentView (R.layout.chooseresorts);
        
        // Start Renravel NearMe feature
        locationHandler = new Handler();
        locationManager = (LocationManager)getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
        locationListener = new LocationListener() {
            public void onLocationChanged(final Location location) {
                locationUpdated(location);
            }

            public void onProviderDisabled(String provider) {}

            public void onProviderEnabled(String provider) {}

            public void onStatusChanged(String provider, int status, Bundle extras) {}            
        };
        // End Renravel NearMe feature

        registerBackButton(R.id.back);
        registerDoneButton( R.id.done, MainActivity.class);

        // Start Renravel NearMe feature
        // The NearMe button is left out only when the extras set "show_nearby" to false
        View.OnClickListener nearMeBtnListener;
        if( getIntent().getExtras() != null && !getIntent().getExtras().getBoolean( "show_nearby", true ) ) {
            // A null listener is handed to RegionListAdapter in this case.
            nearMeBtnListener = null;
        } else {
            nearMeBtnListener = new View.OnClickListener() {
                public void onClick(View v) {
                    getCurrentLocation();
                }
            };
        }
        // End Renravel NearMe feature
        
        String id = null;
        
        // Without region_key, id stays null and the database helper is asked for regions with a
        // null id.
        if( null != getIntent().getExtras() && null != getIntent().getExtras().getString("region_key") ) {
            id = getIntent().getExtras().getString("region_key");
        }
        
        regions = SupplementDatabaseHelper.getSharedDatabaseHelper().getRegionsForRegionId(id);
        
        ListView regionList = (ListView) findViewById(R.id.regionList);
        regionList.setAdapter(new RegionListAdapter(getApplicationContext(), 0, regions, new View.OnClickListener() {
            public void onClick(View view) {
                // The adapter must tag each clicked view with its region map; the cast is
                // unchecked.
                HashMap<String, Object> resort = (HashMap<String, Object>) view.getTag();
                
                // Nested levels pass show_nearby as false, so only the top-level screen offers
                // NearMe.
                if( resort.get("children") != null ) {
                    Intent sendIntent = new Intent()
                    .setClass(getApplication(), ChooseResortsActivity.class)
                    .putExtra("show_nearby", false)
                    .putExtra("region_key", (String) resort.get("id"));
                    
                    startActivity(sendIntent);
                } else {                
                    Intent sendIntent = new Intent()
                    .setClass(getApplication(), ResortPickerActivity.class)
                    .putExtra("region_key", (String) resort.get("id"));
                    
                    startActivity(sendIntent);
                }
                
            }
            // Start Renravel NearMe feature
        }, nearMeBtnListener));
        // End Renravel NearMe feature
     
        
		// Analytics
		setMetricName("/ContentView/Settings/ChooseResorts");
    }
    
    // Start Renravel NearMe feature
    public void getCurrentLocation() {
        // Made invisible again by the Runnable that locationUpdated posts.
        findViewById(R.id.loading).setVisibility(View.VISIBLE);
        int providersUsed = 0;
        List<String> providers = locationManager.getProviders( true );
        for( String provider : providers ) {
            // Use only the GPS and network providers
            if( 0 == provider.compareTo( LocationManager.GPS_PROVIDER ) ||
                    0 == provider.compareTo( LocationManager.NETWORK_PROVIDER ) ) {
                // A minimum time and distance of 0 ask for every update, but the first fix calls
                // locationUpdated, which removes the listener, so only one fix is acted on.
                locationManager.requestLocationUpdates(provider, 0, 0, locationListener);
                providersUsed++;
            }
        }
        
        if( providersUsed > 0 ) {
            // Fall back to the last known location if no update arrives in time
            locationTimer = new Timer();
            // The fallback runs after 30000 ms, that is 30 seconds, unless locationUpdated cancels
            // the timer first.
            locationTimer.schedule(
                    new TimerTask() {
        				public void run() {
        				    useLastKnownLocationProvider();
        				}
                    }, 
                    30000
            );
        } else {
            // No provider to wait for; use the last known location right away
            useLastKnownLocationProvider();
        }
        
        return;
    }        

    private synchronized void useLastKnownLocationProvider() {
        
        Location lastKnown = null;
        // getAllProviders also lists disabled providers, unlike getProviders(true) above, so any
        // cached fix can be used; getLastKnownLocation may return null for a provider.
        List<String> providers = locationManager.getAllProviders();
        for( String provider : providers ) {
            lastKnown = getBestLastKnownLocation( lastKnown, locationManager.getLastKnownLocation(provider));            
        }
        
        locationUpdated( lastKnown );
    }
    
    /**
     * Keeps the newer of two possibly null fixes by getTime; with times 1000 and 2000 it returns
     * second, equal times also return second, and two nulls give null.
     */
    private Location getBestLastKnownLocation( Location first, Location second ) 
    {
    	Location best = second;
    	
    	if( null != first ) {
    		if( null == second ) {
    			best = first;
    		} else if( first.getTime() > second.getTime() ) {
    			best = first;
    		}
    	}
    	
    	return best;
    }

    /**
     * Called from the location callback and from the Timer thread, so view work is posted to
     * locationHandler rather than done here.
     */
    private synchronized void locationUpdated(final Location location) {
        if( locationTimer != null ) {
            locationTimer.cancel();
        }
        
        // Removing the listener stops later fixes from opening another ResortPickerActivity.
        locationManager.removeUpdates(locationListener);

        lastKnownLocation = location;

        locationHandler.post( new Runnable() {
            public void run() {
                ChooseResortsActivity.this.findViewById(R.id.loading).setVisibility(View.INVISIBLE);
                
                if( lastKnownLocation != null ) {
                    Intent nearbyIntent = new Intent().setClass(getApplication(), ResortPickerActivity.class).putExtra( "location", lastKnownLocation );
                    startActivity(nearbyIntent);
                } else {
                    // The dialog is built with the context of the background view.
                    View v = findViewById(R.id.background);
                    AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
                    
                    builder.setMessage("Unable to determine your location. Please try again.")
                    .setCancelable(false)
                    .setPositiveButton("OK", null);
                    
                    AlertDialog dialog = builder.create();
                    dialog.show();
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        // A pending fix or fallback must not reach this screen once it is gone.
        if( locationTimer != null ) {
            locationTimer.cancel();
        }
        if( locationManager != null ) {
            locationManager.removeUpdates(locationListener);
            // Drops a Runnable already posted by locationUpdated so it cannot start an activity or
            // show a dialog after destruction.
            locationHandler.removeCallbacksAndMessages(null);
        }
        super.onDestroy();
    }
    // End Renravel NearMe feature

	@Override
	protected String getAdSectionName() {
		// We are not currently running ads on this page
		return null;
	}

	@Override
	protected ViewGroup getAdsViewGroup() {
		// We are not currently running ads on this page
		return null;
	}
}
