/*
 * Shows the user's favorite resorts in a list and keeps it current by listening to the shared
 * favorites manager. The adapter is rebuilt each time the favorites change, and the list's click
 * action opens the resort chooser.
 */
package com.renravel.snowreport;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.renravel.snowreport.adapters.FavoritesListAdapter;
import com.renravel.snowreport.utilities.ExitableActivity;
import com.renravel.snowreport.utilities.FavoritesListener;
import com.renravel.snowreport.utilities.FavoritesManager;

import java.util.ArrayList;
import java.util.HashMap;

public class ManageFavoritesActivity extends ExitableActivity implements FavoritesListener {


    private ArrayList<HashMap<String, Object>> mResorts = null;

    @Override
    public void onSuccessfulCreate(Bundle savedInstanceState) {

        setContentView(R.layout.managefavorites);
        registerBackButton(R.id.back);
        registerDoneButton(R.id.done, MainActivity.class);
        // Fills the list now; the listener registered next handles later changes.
        onFavoritesChanged();
        // Register for favorites change notifications
        FavoritesManager.getSharedManager().addListener(this);
        setMetricName("/ContentView/Settings/EditResorts");
    }

    @Override
    public void onDestroy() {
        // Unregistering stops the shared manager from calling into, or keeping a reference to, a
        // destroyed activity.
        super.onDestroy();
        // Unregister for favorites change notifications
        FavoritesManager.getSharedManager().removeListener(this);
    }

    @Override
    public void onFavoritesChanged() {

        // Each change builds a new adapter from the manager's current list instead of updating the
        // old one.
        mResorts = FavoritesManager.getSharedManager().getResorts();
        ListView favoritesList = (ListView) findViewById(R.id.favoritesList);
        favoritesList.setAdapter(new FavoritesListAdapter(this, 0, mResorts, new View.OnClickListener() {
            public void onClick(View v) {
                Intent i = new Intent().setClass(getApplication(), ChooseResortsActivity.class);
                startActivity(i);
            }
        }));
    }
}
