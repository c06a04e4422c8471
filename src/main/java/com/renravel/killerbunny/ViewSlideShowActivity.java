package com.renravel.killerbunny;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.renravel.corelib.R;
import com.renravel.killerbunny.webplayer.WebPlayer;

/**
 * Full screen web page for a slide show. NavigateTo starts it with the page query in
 * "targetPageParam" (holding view=slideShow), which the web player loads from the current web
 * root. With EXTRA_PROCESS_POSTVIEW, closing the slide show opens the same query again as a
 * normal page (no view, nativeView=webView) with doPostView=true, as ViewVideoActivity does after
 * a video.
 */
public class ViewSlideShowActivity extends KBWebActivity {

	private static final String TAG = "ViewSlideShowActivity";

	@Override
	protected void onSuccessfulCreate(Bundle savedInstanceState) {
		// The layout must be set first, because getTargetWebView() looks the view up by id.
		this.setContentView(R.layout.killer_bunny_web);
		super.onSuccessfulCreate(savedInstanceState);
	}

	@Override
	protected boolean shouldForceFullScreen() {
		return true;
	}

	@Override
	protected String getTargetWebRootLocation() {
		return WebPlayer.getWebRootLocation(this);
	}

	@Override
	protected String getTargetWebHomePage() {
		return WebPlayer.getDefaultHomePage();
	}

	@Override
	protected WebView getTargetWebView() {
		return (WebView) this.findViewById(R.id.mainKBWebView);
	}

	@Override
	protected String getAdSectionName() {
		return null;
	}

	@Override
	protected ViewGroup getAdsViewGroup() {
		return null;
	}

	@Override
	public void finish() {
		Intent i = this.getIntent();
		// Without the post-view extra, this behaves like a plain finish.
		if (!i.getBooleanExtra(KillerBunny.EXTRA_PROCESS_POSTVIEW, false)) {
			super.finish();
			return;
		}

		Log.d(TAG, "Requested postview");
		String targetUrl = WebPlayer.getWebRootLocation(this) + WebPlayer.getDefaultHomePage() + "?"
				+ i.getStringExtra(WebPlayer.EXTRA_TARGET_PAGE_PARAM);
		Uri targetUri = Uri.parse(targetUrl);
		Uri.Builder targetBuilder = new Uri.Builder();
		for (String temp : targetUri.getQueryParameterNames()) {
			if (temp.equals(KillerBunny.API_PARAM_VIEW) || temp.equals(KillerBunny.API_PARAM_NATIVEVIEW)) {
				continue;
			}
			targetBuilder.appendQueryParameter(temp, targetUri.getQueryParameter(temp));
		}
		targetBuilder.appendQueryParameter(KillerBunny.API_PARAM_NATIVEVIEW, "webView");
		targetBuilder.appendQueryParameter(KillerBunny.API_PARAM_DOPOSTVIEW, String.valueOf(true));
		targetUrl = targetBuilder.build().getEncodedQuery();
		Log.d(TAG, "Sending target url: " + targetUrl);

		Intent post = new Intent(this, this.getClass());
		post.putExtra(WebPlayer.EXTRA_TARGET_PAGE_PARAM, targetUrl);
		startActivity(post);
		super.finish();
	}
}
