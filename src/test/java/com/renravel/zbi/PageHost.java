package com.renravel.zbi;

import android.os.Bundle;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.renravel.corelib.R;
import com.renravel.killerbunny.KBWebActivity;

import java.util.HashMap;

/**
 * A screen hosting the web player, written as an app would write one: the KillerBunny web screen
 * with its layout, a web root of bundled pages (here a folder in the app's files, which the run
 * fills) and the home page index.html.
 */
public class PageHost extends KBWebActivity {
	public HashMap<String, Object> lastViewUpdate;

	@Override
	protected void onSuccessfulCreate(Bundle savedInstanceState) {
		setContentView(R.layout.killer_bunny_web);
		super.onSuccessfulCreate(savedInstanceState);
	}

	@Override
	protected String getTargetWebRootLocation() {
		return "file://" + getFilesDir().getAbsolutePath() + "/www/";
	}

	@Override
	protected String getTargetWebHomePage() {
		return "index.html";
	}

	@Override
	protected WebView getTargetWebView() {
		return findViewById(R.id.mainKBWebView);
	}

	@Override
	protected String getAdSectionName() {
		return "webplayer";
	}

	@Override
	protected ViewGroup getAdsViewGroup() {
		return null;
	}

	@Override
	public void onViewUpdated(HashMap<String, Object> args) {
		lastViewUpdate = args;
	}
}
