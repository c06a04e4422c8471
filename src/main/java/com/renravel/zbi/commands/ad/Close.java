/*
 * Finishes the activity hosting the shared ZBi web view and ignores both arguments; the web view's
 * context must be an Activity for the cast.
 */
package com.renravel.zbi.commands.ad;

import android.app.Activity;
import android.content.Context;

import com.renravel.zbi.ZBi;
import com.renravel.zbi.webplayer.command.interfaces.Executable;

import java.util.Map;

public class Close implements Executable {
    public void execute(Map<String, Object> arguments, Context context) {
        Activity webView = (Activity) ZBi.getInstance().getWebView().getContext();
        webView.finish();
    }
}
