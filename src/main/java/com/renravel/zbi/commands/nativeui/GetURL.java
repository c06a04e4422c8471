/*
 * Fetches a URL natively for the web client. execute validates requestId, the URL and network
 * availability, then starts a GetURLAsyncTask whose listener relays the fetched text or a failure
 * back to the client. The request id travels from execute to the listener through the requestId
 * field, so the listener answers whichever id was stored last.
 */
package com.renravel.zbi.commands.nativeui;

import android.content.Context;
import android.util.Log;

import com.renravel.zbi.ZBi;
import com.renravel.zbi.commands.Param;
import com.renravel.zbi.commands.errors.GenericError;
import com.renravel.zbi.commands.tasks.GetURLAsyncTask;
import com.renravel.zbi.utilities.NetworkUtility;
import com.renravel.zbi.utilities.ParamUtility;
import com.renravel.zbi.webplayer.command.MissingArgumentException;
import com.renravel.zbi.webplayer.command.interfaces.Executable;

import java.util.Map;

/**
 * Inteface used for making HTTP requests using native code.
 */
public class GetURL implements Executable {

    private final static String TAG = GetURL.class.getSimpleName();
    /**
     * Set by execute before the task starts. A second execute on the same object before the first
     * task reports overwrites it, and both results then go to the newer id.
     */
    private String              requestId; // outer callback
    GetURLAsyncTask.GetURLAsyncTaskListener listener = new GetURLAsyncTask.GetURLAsyncTaskListener() {
                                         @Override
                                         public void onSuccess(String output) {
                                             // Both branches pass the output unchanged; they
                                             // differ only in the message text, which embeds the
                                             // output when there is one.
                                             if (output == null) {
                                                 ZBi.getInstance().sendClientCallback(requestId, output,
                                                         "Unable to send getURL result to web (null)");
                                             } else {
                                                 ZBi.getInstance().sendClientCallback(requestId, output,
                                                         String.format("Unable to send getURL result to web (%1$s)", output));
                                             }
                                         }

                                         @Override
                                         public void onFailure(String error) {
                                             // The task's error string is dropped, and every
                                             // failure reaches the client as GenericError.Unknown.
                                             ZBi.getInstance().sendClientErrorCallback(requestId,
                                                     GenericError.Unknown);
                                         }
                                     };

    @Override
    public void execute(Map<String, Object> arguments, Context context) throws MissingArgumentException {
        ZBi instance = ZBi.getInstance();

        // outer callback
        String requestId = (String) arguments.get(Param.REQUEST_ID);
        if (requestId == null) {
            throw new MissingArgumentException("You must specify param: " + Param.REQUEST_ID);
        }
        // Stored only after the presence check, so the listener never receives a null id from this
        // call.
        this.requestId = requestId;

        String url = (String) arguments.get(Param.URL);
        if (url == null || url.length() < 1 || !ParamUtility.isValidUrl(url)) {
            instance.sendClientErrorCallback(requestId, GenericError.IncorrectParams);
            return;
        }

        if (!NetworkUtility.isNetworkConnectionAvailable()) {
            Log.w(TAG, "Network not available");
            instance.sendClientErrorCallback(requestId, GenericError.NetworkNotAvailable);
            return;
        }

        Boolean cacheUrl = (Boolean) arguments.get(Param.CACHE);
        // Caching is off unless the client sends cache as true.
        if (cacheUrl == null) {
            cacheUrl = false;
        }

        Log.d(TAG, "getURL: Begin task! Caching: " + cacheUrl);
        new GetURLAsyncTask(listener, url, cacheUrl).execute();
    }

}
