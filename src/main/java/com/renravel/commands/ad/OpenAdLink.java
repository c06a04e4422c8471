package com.renravel.commands.ad;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.renravel.zbi.ZBi;
import com.renravel.zbi.utilities.HttpRedirectResolver;
import com.renravel.zbi.webplayer.command.MissingArgumentException;
import com.renravel.zbi.webplayer.command.interfaces.Executable;
import com.renravel.zbi.webplayer.interfaces.Route;

import java.util.Map;
import java.util.Vector;

public class OpenAdLink implements Executable {


	@Override
	public void execute(Map<String, Object> params, final Context context) throws MissingArgumentException {
		
		//get the args to call the endpoint
		String url = (String)params.get("url");
		if(url == null || url.equals("")){
			//TODO: handle missing params
			throw new MissingArgumentException("You must specify param: url");
		}
		
		// The ad URL's redirects are resolved first, and navigation happens only in the listener
		// once the final destination is known.
		HttpRedirectResolver redirectResolver = new HttpRedirectResolver(Uri.parse(url));
		redirectResolver.setOnRedirectListener(new HttpRedirectResolver.OnRedirectListener() {
			@Override
			public void onRedirect(Uri uri) {
				onAdRedirectResolved(context, uri);
			}
		});
		redirectResolver.execute();
		
	}

	/**
	 * Called when an adclick resolves to its destination URL
	 * @param destinationUrl
	 */
	protected void onAdRedirectResolved(Context context, Uri destinationUrl) {
        Vector<Route> routes = ZBi.getInstance().getRoutes();
        for (Route route : routes) {
            // The first route whose scheme matches starts its activity; no match opens nothing.
            if (route.matchesScheme(destinationUrl.toString())) {
				Intent intent = route.getIntent(destinationUrl.toString());
				context.startActivity(intent);
				break;
            }
        }
	}
}
