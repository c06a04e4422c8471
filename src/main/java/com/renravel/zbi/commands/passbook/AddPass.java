/*
 * Answers every pass request that has a requestId with a FeatureNotImplemented error callback.
 */
package com.renravel.zbi.commands.passbook;

import android.content.Context;
import android.util.Log;

import com.renravel.zbi.ZBi;
import com.renravel.zbi.commands.errors.GenericError;
import com.renravel.zbi.webplayer.command.MissingArgumentException;
import com.renravel.zbi.webplayer.command.interfaces.Executable;

import java.util.Map;

public class AddPass implements Executable {

    private static final String TAG = AddPass.class.getSimpleName();

    @Override
    public void execute(Map<String, Object> params, Context context) throws MissingArgumentException {
        String requestId = (String) params.get("requestId");
        Log.d(TAG, "Recieved callback 'requestId': " + requestId);
        // Without a requestId there is no request to answer, so it throws instead of sending a
        // callback.
        if (requestId == null) {
            throw new MissingArgumentException("You must specify param: requestId");
        }
        ZBi.getInstance().sendClientErrorCallback(requestId, GenericError.FeatureNotImplemented);
    }
}
