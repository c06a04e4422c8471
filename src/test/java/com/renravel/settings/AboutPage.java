package com.renravel.settings;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.renravel.snowreport.R;

/** The app's about page, as a caller of the settings library writes it: a web view and its loading overlay. */
public class AboutPage extends AboutActivityBase {

	WebView web;

	@Override
	protected void onSuccessfulCreate(Bundle savedInstanceState) {
		super.onSuccessfulCreate(savedInstanceState);
		setContentView(R.layout.killer_bunny_web);
		web = findViewById(R.id.mainKBWebView);
		getOverlay().setVisibility(View.INVISIBLE);
		setWebContentView(web);
	}

	@Override
	protected View getOverlay() {
		return findViewById(R.id.mainKBWebViewLoading);
	}

	@Override
	protected WebView getTargetWebView() {
		return web;
	}

	@Override
	protected String getAdSectionName() {
		return null;
	}

	@Override
	protected ViewGroup getAdsViewGroup() {
		return null;
	}
}
