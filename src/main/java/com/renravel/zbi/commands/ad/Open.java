/*
 * Opens a URL in MicrositeActivity for the web client. It checks the requestId, the URL and the
 * network in that order, copies the current orientation properties and any optional display flags
 * into the intent, starts the activity and then reports success. Failures after the requestId
 * check go back to the client as error callbacks rather than exceptions.
 */
package com.renravel.zbi.commands.ad;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.renravel.zbi.ZBi;
import com.renravel.zbi.activities.MicrositeActivity;
import com.renravel.zbi.commands.Param;
import com.renravel.zbi.commands.errors.GenericError;
import com.renravel.zbi.utilities.NetworkUtility;
import com.renravel.zbi.utilities.ParamUtility;
import com.renravel.zbi.webplayer.command.MissingArgumentException;
import com.renravel.zbi.webplayer.command.interfaces.Executable;

import java.util.Map;

public class Open implements Executable {

    private final static String TAG = Open.class.getSimpleName();

    @Override
    public void execute(Map<String, Object> arguments, Context context) throws MissingArgumentException {
        ZBi instance = ZBi.getInstance();

        // outer callback
        String requestId = (String) arguments.get(Param.REQUEST_ID);
        Log.d(TAG, "Recieved callback 'requestId': " + requestId);
        if (requestId == null) {
            throw new MissingArgumentException("You must specify param: " + Param.REQUEST_ID);
        }

        String url = (String) arguments.get(Param.URL);
        // Null, empty and malformed URLs all yield IncorrectParams. This check runs before the
        // network check, so a bad URL reports IncorrectParams even while offline.
        if (url == null || url.length() < 1 || !ParamUtility.isValidUrl(url)) {
            Log.w(TAG, "Recieved param 'url': null");
            instance.sendClientErrorCallback(requestId, GenericError.IncorrectParams);
            return;
        }

        if (!NetworkUtility.isNetworkConnectionAvailable()) {
            Log.w(TAG, "Network not available");
            instance.sendClientErrorCallback(requestId, GenericError.NetworkNotAvailable);
            return;
        }

        // browser mode
        Boolean showChrome = (Boolean) arguments.get(Param.SHOW_CHROME);

        Boolean fullscreen = (Boolean) arguments.get(Param.FULLSCREEN);

        Boolean injectZBi = (Boolean) arguments.get(Param.INJECT_ZBI);

        Boolean allowBrowsing = (Boolean) arguments.get(Param.ALLOW_BROWSING);

        Intent intent = new Intent(context, MicrositeActivity.class);

        intent.putExtra(MicrositeActivity.EXTRA_ORIENTATION_PROPERTIES,
                        instance.getOrientationProperties());

        intent.putExtra(MicrositeActivity.EXTRA_URI, Uri.parse(url));

        // Extras are only added for flags the client sent, so an omitted flag leaves its extra
        // absent from the intent.
        if (showChrome != null) {
            intent.putExtra(MicrositeActivity.EXTRA_SHOW_CHROME, showChrome);
        }

        if (fullscreen != null) {
            intent.putExtra(MicrositeActivity.EXTRA_FULLSCREEN, fullscreen);
        }

        if (injectZBi != null) {
            intent.putExtra(MicrositeActivity.EXTRA_INJECT_ZBI, injectZBi);
        }

        if (allowBrowsing != null) {
            intent.putExtra(MicrositeActivity.EXTRA_ALLOW_BROWSING, allowBrowsing);
        }

        context.startActivity(intent);
        // Success is reported as soon as the activity is started, not when the page has loaded.
        instance.sendClientCallback(requestId, null, null);

    }

}
