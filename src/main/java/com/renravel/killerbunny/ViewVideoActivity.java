package com.renravel.killerbunny;

import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.renravel.killerbunny.webplayer.WebPlayer;
import com.renravel.zbi.activities.VideoActivity;

/**
 * This is a wrapped version of VideoActivity that accounts for 
 * a requested post-view when the video finishes.
 *
 */
public class ViewVideoActivity extends VideoActivity {

	private static final String TAG = "ViewVideoActivity";

	@Override
	public void finish() {
		Log.d(TAG, "Executed finish");
		// make the check for the postview and voila!
		Intent i = this.getIntent();
		// Without the post-view extra, this behaves like a plain finish.
		if (false == i.getBooleanExtra(KillerBunny.EXTRA_PROCESS_POSTVIEW, false)){
			super.finish();
			return;
		}

		Log.d(TAG, "Requested postview");
		// The same Intent is reused, so all other extras carry over to the relaunched web screen.
		// the web screen that played the video (NavigateTo names it)
		i.setClassName(this, i.getStringExtra("webActivityClass"));
		String targetUrl = i.getStringExtra("targetPageParam");
		targetUrl = WebPlayer.getWebRootLocation(this) + WebPlayer.getDefaultHomePage() + "?" + targetUrl;
		Log.d(TAG, "Derived target Url: " + targetUrl);

		Uri targetUri = Uri.parse(targetUrl);
		Uri.Builder targetBuilder = new Uri.Builder();
		// This drops nativeView and adds doPostView=true. For example, "a=1&nativeView=2" becomes
		// "a=1&doPostView=true". Parameter names are unique here, so a repeated key keeps only its
		// first value.
		for (String temp: targetUri.getQueryParameterNames()){
			Log.d(TAG, "Checking param: " + temp);
			if (temp.equals(KillerBunny.API_PARAM_NATIVEVIEW)){
				continue;
			}
			targetBuilder.appendQueryParameter(temp, targetUri.getQueryParameter(temp));
		}

		targetBuilder.appendQueryParameter(KillerBunny.API_PARAM_DOPOSTVIEW, String.valueOf(true));
		// getEncodedQuery() returns the query without the leading "?", matching what the extra held
		// before.
		targetUrl = targetBuilder.build().getEncodedQuery();

		Log.d(TAG, "Sending target url: " + targetUrl);

		i.putExtra("targetPageParam", targetUrl);   // just use the url
		startActivity(i);
		super.finish();
	}

}
