/*
 * Shows one photo URL, taken from the EXTRA_PHOTO_URL intent extra, in a WebView shrunk to its
 * content and centred on a black background. The ad section name and ad container are both null,
 * and the loading overlay is hidden at once.
 */
package com.renravel.killerbunny;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.renravel.corelib.R;
import com.renravel.corelib.RenravelActivityBase;

/**
 * The purpose of this activity is to allow for full screen viewing of a photo.
 * 
 *
 */
public class ViewPhotoActivity extends RenravelActivityBase {

	public static final String EXTRA_PHOTO_URL = "photoUrl";

	@Override
	protected WebView getWebView() {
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
	protected void onSuccessfulCreate(Bundle savedInstanceState) {
		this.setContentView(R.layout.killer_bunny_web);

		// The launching intent has to carry EXTRA_PHOTO_URL in its extras.
		String url = this.getIntent().getExtras().getString(EXTRA_PHOTO_URL);

		this.getWebView().setBackgroundColor(this.getResources().getColor(R.color.black));
		// The cast requires the WebView's parent to be a RelativeLayout. With wrap-content size
		// and both centring rules, the photo sits in the middle of the black background.
		android.widget.RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) this.getWebView().getLayoutParams();
		params.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
		params.width = RelativeLayout.LayoutParams.WRAP_CONTENT;
		params.addRule(RelativeLayout.CENTER_HORIZONTAL);
		params.addRule(RelativeLayout.CENTER_VERTICAL);
		this.getWebView().setLayoutParams(params);
		this.getWebView().loadUrl(url);

		// Hidden as soon as loading begins, because this screen has no page callback to dismiss it
		// later.
		this.findViewById(R.id.mainKBWebViewLoading).setVisibility(View.GONE);	
	}

}
