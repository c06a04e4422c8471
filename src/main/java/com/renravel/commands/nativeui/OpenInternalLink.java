package com.renravel.commands.nativeui;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.renravel.killerbunny.commands.CommandWithItemProvider;
import com.renravel.zbi.Routes;
import com.renravel.zbi.webplayer.command.MissingArgumentException;
import com.renravel.zbi.webplayer.command.interfaces.Executable;
import com.renravel.zbi.webplayer.interfaces.Route;

import java.util.Map;

/**
 * The first route whose scheme matches and whose activity can be started handles the URL.
 */
public class OpenInternalLink extends CommandWithItemProvider implements Executable {

    /**
     * Open an URL following the routing rules.
     * Check if the url is configured in the Routes file, if it is then find and executes
     * the corresponding action, if it's not the case start a new instance of the current
     * activity to reach the url passed.
     */
    @Override
    public void execute(Map<String, Object> params, Context applicationContext) throws Exception{
        String currentUrl = (String)params.get("url");
        if (currentUrl == null || currentUrl.equals("") ) {
            throw new MissingArgumentException("You must specify param: url");
        }

        for(Route currentRoute:Routes.getRoutesSet()) {
            if (currentRoute.matchesScheme(currentUrl)) {
                try {
                    mWebView.getContext().startActivity( currentRoute.getIntent(currentUrl) );
                    return;
                }catch(ActivityNotFoundException ex) {
                    Log.e(TAG, "Error executing route for url" + currentUrl, ex);
                }
            }
        }

        // When no route handles the URL, it opens in a new instance of the current activity.
        Intent intent = new Intent(getActivity(), getActivity().getClass());
        intent.putExtra("targetPageParam", currentUrl);
        getActivity().startActivity(intent);
    }
}
