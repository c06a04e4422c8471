/*
 * Captures the WebView's size and the display's density and pixel size once, as a list of named
 * values held in a process-wide singleton. The first getInstance call measures the given WebView;
 * later calls return the stored values and ignore their argument.
 */
package com.renravel.zbi.utilities;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.webkit.WebView;

import java.util.Vector;

public class WebViewUtility {

	/**
	 * Fixed order: h, pd, w, dh, dw.
	 */
	private Vector<Dimension> dimensions;

	private static final String HEIGHT = "h";
	private static final String PIXEL_DENSITY = "pd";
	private static final String WIDTH = "w";
	private static final String DEVICE_HEIGHT = "dh";
	private static final String DEVICE_WIDTH = "dw";

	private WebView webView;

	private static WebViewUtility instance;

	private WebViewUtility(WebView webView) {
		this.webView = webView;

		dimensions = new Vector<WebViewUtility.Dimension>();
		dimensions.add(new Dimension(HEIGHT, getDimensionForName(HEIGHT)));
		dimensions.add(new Dimension(PIXEL_DENSITY, getDimensionForName(PIXEL_DENSITY)));
		dimensions.add(new Dimension(WIDTH, getDimensionForName(WIDTH)));
		dimensions.add(new Dimension(DEVICE_HEIGHT, getDimensionForName(DEVICE_HEIGHT)));
		dimensions.add(new Dimension(DEVICE_WIDTH, getDimensionForName(DEVICE_WIDTH)));
		// Dropped after measuring so the singleton keeps no reference to the view or its Activity.
		this.webView = null;
	}

	public static WebViewUtility getInstance(WebView webView) {
		if (instance == null) {
			instance = new WebViewUtility(webView);
		}
		return instance;
	}

	public Vector<Dimension> getDimensions() {
		return dimensions;
	}

	/**
	 * The view's context must be an Activity, or the cast throws ClassCastException. Before layout
	 * getHeight and getWidth report 0. Every branch assigns or throws, so -1 is never returned.
	 */
	private Number getDimensionForName(String name) {
		Number result = -1;
		final DisplayMetrics metrics = new DisplayMetrics();
		((Activity) webView.getContext()).getWindowManager().getDefaultDisplay().getMetrics(metrics);

		if (name.equalsIgnoreCase(HEIGHT)) {
			result = webView.getHeight();
		} else if (name.equalsIgnoreCase(WIDTH)) {
			result = webView.getWidth();
		} else if (name.equalsIgnoreCase(PIXEL_DENSITY)) {
			// The density keeps its fraction, such as 1.5 or 0.75.
			result = metrics.density;
		} else if (name.equalsIgnoreCase(DEVICE_HEIGHT)) {
			result = metrics.heightPixels;
		} else if (name.equalsIgnoreCase(DEVICE_WIDTH)) {
			result = metrics.widthPixels;
		} else {
			throw new IllegalArgumentException();
		}

		return result;
	}

	/**
	 * Inner class, so each Dimension keeps a reference to its WebViewUtility.
	 */
	public class Dimension {
		public final String name;
		public final Number value;

		Dimension(String name, Number value) {
			this.name = name;
			this.value = value;
		}
	}
}
