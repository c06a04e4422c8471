package com.renravel.snowreport.utilities;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.renravel.snowreport.R;

/**
 * Network checks for screens that need a connection before going on.
 */
public class NetworkUtilities {

    /**
     * @return true when a network connection is up. Otherwise a "no network" dialog is shown on
     * the given context (which must be an activity) and false is returned.
     */
    public static boolean isNetworkAvailableDialog(Context context)
    {
        if (isNetworkAvailable(context))
        {
            return true;
        }

        new AlertDialog.Builder(context)
                .setTitle(R.string.dialog_network_unavailable_title)
                .setMessage(R.string.dialog_network_unavailable_error)
                .setPositiveButton(R.string.ok, null)
                .show();

        return false;
    }

    private static boolean isNetworkAvailable(Context context)
    {
        ConnectivityManager conn = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = conn.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when there is no default network.
        return info != null && info.isConnected();
    }
}
