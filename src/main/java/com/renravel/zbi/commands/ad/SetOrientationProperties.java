/*
 * Replaces the shared orientation properties with the client's allowOrientationChange and
 * forceOrientation values, applies them to the activity hosting the web view, and confirms with a
 * success callback. Both values are required; if either is missing, the client gets
 * IncorrectParams and nothing is changed.
 */
package com.renravel.zbi.commands.ad;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.renravel.zbi.ZBi;
import com.renravel.zbi.commands.Param;
import com.renravel.zbi.commands.errors.GenericError;
import com.renravel.zbi.utilities.OrientationProperties;
import com.renravel.zbi.utilities.OrientationUtility;
import com.renravel.zbi.webplayer.command.MissingArgumentException;
import com.renravel.zbi.webplayer.command.interfaces.Executable;

import java.util.Map;

public class SetOrientationProperties implements Executable {

    private final static String TAG = SetOrientationProperties.class.getSimpleName();

    @Override
    public void execute(Map<String, Object> arguments, Context context) throws MissingArgumentException {
        ZBi instance = ZBi.getInstance();

        // outer callback
        String requestId = (String) arguments.get(Param.REQUEST_ID);
        Log.d(TAG, "Recieved callback 'requestId': " + requestId);
        if (requestId == null) {
            throw new MissingArgumentException("You must specify param: " + Param.REQUEST_ID);
        }

        // boolean to set allowing orientation change
        Boolean allowOrientationChange = (Boolean) arguments.get(Param.ALLOW_ORIENTATION_CHANGE);
        if (allowOrientationChange == null) {
            instance.sendClientErrorCallback(requestId, GenericError.IncorrectParams);
            return;
        }

        // string naming the orientation to force
        String forceOrientation = (String) arguments.get(Param.FORCE_ORIENTATION);
        if (forceOrientation == null) {
            instance.sendClientErrorCallback(requestId, GenericError.IncorrectParams);
            return;
        }

        OrientationProperties orientation = new OrientationProperties();

        orientation.setAllowOrientationChange(allowOrientationChange);
        orientation.setForceOrientation(OrientationProperties.ForceOrientation.fromString(forceOrientation));

        // Stored through the same shared instance whose getOrientationProperties is reported by
        // GetOrientationProperties and handed to MicrositeActivity by Open.
        instance.setOrientationProperties(orientation);
        // The web view's context is cast to Activity, so this command needs the web view to live
        // in an Activity. The processing then acts on that activity, not on the context argument.
        Activity webViewActivity = (Activity) instance.getWebView().getContext();
        OrientationUtility.processOrientationProperties(webViewActivity, orientation);
        instance.sendClientCallback(requestId, null, null);
    }

}
