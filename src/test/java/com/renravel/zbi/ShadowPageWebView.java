package com.renravel.zbi;

import android.view.View;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Robolectric's WebView keeps only the last loaded URL; this one keeps every URL the WebView is
 * told to load, so a run can read each javascript: answer the page receives, in order. It also
 * takes the size its layout gives it, as a device's WebView does (Robolectric's stays 0x0, and a
 * KillerBunny screen loads its home page only once its WebView has a size).
 */
@Implements(WebView.class)
public class ShadowPageWebView extends ShadowWebView {
	public final List<String> loaded = new CopyOnWriteArrayList<>();

	@RealObject
	private WebView webView;

	@Implementation
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		webView.new PrivateAccess().setMeasuredDimension(View.getDefaultSize(0, widthMeasureSpec), View.getDefaultSize(0, heightMeasureSpec));
	}

	@Implementation
	protected boolean setFrame(int left, int top, int right, int bottom) {
		return webView.new PrivateAccess().super_setFrame(left, top, right, bottom);
	}

	@Implementation
	@Override
	protected void loadUrl(String url, Map<String, String> additionalHttpHeaders) {
		loaded.add(url);
		super.loadUrl(url, additionalHttpHeaders);
	}
}
