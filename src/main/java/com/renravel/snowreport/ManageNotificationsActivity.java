/*
 * Lets the user set snowfall notifications for each favorite resort. It shows a prompt whose
 * wording comes from the NotificationPrompt config entry in imperial or metric form, and lists the
 * current favorites through NotificationsListAdapter. When there are no favorites, the prompt and
 * list are hidden and a dialog tells the user to add a resort first.
 */
package com.renravel.snowreport;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.renravel.corelib.ConfigManager;
import com.renravel.snowreport.adapters.NotificationsListAdapter;
import com.renravel.snowreport.utilities.ExitableActivity;
import com.renravel.snowreport.utilities.FavoritesManager;

import java.util.ArrayList;
import java.util.HashMap;

public class ManageNotificationsActivity extends ExitableActivity {

    private ArrayList<HashMap<String, Object>> mResorts = null;

    @Override
    public void onSuccessfulCreate(Bundle savedInstanceState) {

        setContentView(R.layout.managenotifications);
        registerBackButton(R.id.back);
        registerDoneButton(R.id.done, MainActivity.class);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());

        TextView prompt = (TextView) findViewById(R.id.prompt);
        HashMap<?, ?> config = ConfigManager.getInstance().hashmapForKey("NotificationPrompt");
        // The distanceInches preference defaults to true, so imperial wording is used unless it
        // was set to false.
        if (prefs.getBoolean("distanceInches", true)) {
            String text = (String) config.get("Imperial");
            prompt.setText(text);
        } else {
            String text = (String) config.get("Metric");
            prompt.setText(text);
        }


        // The list is read once at create and has no change listener, so favorites added elsewhere
        // appear only when this screen is opened again.
        mResorts = FavoritesManager.getSharedManager().getResorts();
        ListView resortList = (ListView) findViewById(R.id.resortList);
        resortList.setAdapter(new NotificationsListAdapter(this, 0, mResorts));

        // The adapter is still set when the list is empty; only the views are hidden.
        if (mResorts.isEmpty()) {
            prompt.setVisibility(View.GONE);
            resortList.setVisibility(View.GONE);
            // pop up dialog telling the user to add a resort first
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage("You must add a resort before enabling snowfall notifications.")
                    .setCancelable(false)
                    .setPositiveButton("OK", null);
            AlertDialog alert = builder.create();
            alert.show();
        }

        setMetricName("/ContentView/Settings/EditNotfications");
    }

}
