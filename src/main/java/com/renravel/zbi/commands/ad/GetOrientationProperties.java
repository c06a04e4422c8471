/*
 * Sends the shared ZBi instance's current orientation properties, in their string form, back to
 * the web client through the callback named by requestId.
 */
package com.renravel.zbi.commands.ad;

import android.content.Context;
import android.util.Log;

import com.renravel.zbi.ZBi;
import com.renravel.zbi.commands.Param;
import com.renravel.zbi.webplayer.command.MissingArgumentException;
import com.renravel.zbi.webplayer.command.interfaces.Executable;

import java.util.Map;

public class GetOrientationProperties implements Executable {

    private final static String TAG = GetOrientationProperties.class.getSimpleName();

    public void execute(Map<String, Object> arguments, Context context) throws MissingArgumentException {
        String requestId = (String) arguments.get(Param.REQUEST_ID);
        Log.d(TAG, "Recieved callback 'requestId': " + requestId);
        // Without a requestId there is no callback to answer, so a missing id is thrown as
        // MissingArgumentException rather than reported to the client.
        if (requestId == null) {
            throw new MissingArgumentException("You must specify param: " + Param.REQUEST_ID);
        }

        ZBi instance = ZBi.getInstance();
        instance.sendClientCallback(requestId,
                                    instance.getOrientationProperties().toString(),
                                    "Unable to send orientation properties");
    }

}
