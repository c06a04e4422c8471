/*
 * Takes a one-time snapshot of five sizes under short keys: WebView height and width, screen
 * density, and screen height and width in pixels. A lazily created singleton hands them out. They
 * are read in the constructor from the WebView passed to the first getInstance call, and that
 * reference is then dropped, so later calls get the same stored values whatever WebView they pass.
 */
package com.renravel.zbim.zbicommon.utilities;

import android.app.Activity;
import android.util.DisplayMetrics;

import com.renravel.zbim.ObservableWebView;

import java.util.Vector;

public class WebViewUtility {
    private static WebViewUtility instance;
    private Vector<Dimension> dimensions;
    private ObservableWebView webView;

    private static final String DEVICE_HEIGHT = "dh";
    private static final String DEVICE_WIDTH = "dw";
    private static final String HEIGHT = "h";
    private static final String PIXEL_DENSITY = "pd";
    private static final String WIDTH = "w";

    /**
     * The WebView's context must be an Activity. A view not yet laid out reports 0 for its height
     * and width.
     */
    private WebViewUtility(ObservableWebView webView) {
        this.webView = webView;
        dimensions = new Vector<Dimension>();
        dimensions.add(new Dimension(HEIGHT, getDimensionForName(HEIGHT)));
        dimensions.add(new Dimension(PIXEL_DENSITY, getDimensionForName(PIXEL_DENSITY)));
        dimensions.add(new Dimension(WIDTH, getDimensionForName(WIDTH)));
        dimensions.add(new Dimension(DEVICE_HEIGHT, getDimensionForName(DEVICE_HEIGHT)));
        dimensions.add(new Dimension(DEVICE_WIDTH, getDimensionForName(DEVICE_WIDTH)));
        this.webView = null;
    }

    /**
     * Only the first call's webView is used. A null first argument throws from the constructor.
     */
    public static WebViewUtility getInstance(ObservableWebView webView) {
        if (instance == null) {
            instance = new WebViewUtility(webView);
        }

        return instance;
    }

    public Vector<Dimension> getDimensions() {
        return dimensions;
    }

    /**
     * Fetches the display metrics on every call, then picks one value by key, ignoring case. An
     * unknown key throws IllegalArgumentException. Pixel sizes come back as Integer and density as
     * Float.
     */
    private Number getDimensionForName(String name) {
        DisplayMetrics metrics = new DisplayMetrics();
        ((Activity) webView.getContext()).getWindowManager().getDefaultDisplay().getMetrics(metrics);

        Number dimension = 0;

        if (name.equalsIgnoreCase(HEIGHT)) {
            dimension = webView.getHeight();
        } else if (name.equalsIgnoreCase(WIDTH)) {
            dimension = webView.getWidth();
        } else if (name.equalsIgnoreCase(PIXEL_DENSITY)) {
            // The density keeps its fraction, such as 1.5 or 0.75.
            dimension = metrics.density;
        } else if (name.equalsIgnoreCase(DEVICE_HEIGHT)) {
            dimension = metrics.heightPixels;
        } else if (name.equalsIgnoreCase(DEVICE_WIDTH)) {
            dimension = metrics.widthPixels;
        } else {
            throw new IllegalArgumentException();
        }

        return dimension;
    }

    /**
     * An inner class, so each Dimension keeps a reference to the WebViewUtility that made it.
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
