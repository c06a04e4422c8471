/*
 * Holds an ad width and height and converts between them and the text form "WIDTHxHEIGHT".
 */
package com.renravel.corelib.ads.utilities;

import android.util.Log;

public final class AdSize {
    private static final String TAG = AdSize.class.getSimpleName();

    private int width;
    private int height;

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    /**
     * Returns null for null or malformed input; only digits, one lowercase x, then digits match,
     * so "320x50" gives width 320 and height 50 while "320X50" or "320x" give null. Digit runs
     * beyond int range pass the regex but make parseInt throw NumberFormatException.
     */
    public static AdSize parse(String adSize) {
        AdSize temp = null;

        if (adSize == null) {
            Log.d(TAG, "AdSize: null");
        } else if (!adSize.matches("^[0-9]+x{1}[0-9]+$")) {
            Log.d(TAG, "AdSize: no match");
        } else {
            temp = new AdSize();
            String[] parts = adSize.split("[x]{1}");
            temp.setWidth(Integer.parseInt(parts[0]));
            temp.setHeight(Integer.parseInt(parts[1]));
        }

        return temp;
    }

    @Override
    public String toString() {
        return getWidth() + "x" + getHeight();
    }
}
