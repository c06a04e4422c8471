/*
 * Reads an HTML page from the APK assets or from a device folder and inserts <meta> tags right
 * after its closing title tag, then loads the result into a WebView under the original base URL.
 * The tags carry the view size, screen size and pixel density, plus any caller parameters, which
 * can come from a URL query string. convertParameters turns a query into a map in which a repeated
 * key becomes a list, and addMetaTags writes one tag per list element.
 */
package com.renravel.killerbunny.utilities;

import android.app.Activity;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.webkit.WebView;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WebViewUtil {

    /**
     * Meta tag names for the computed display values; each is added only when the caller's
     * parameters lack that key.
     */
    private static final String HEIGHT = "h";
    private static final String WIDTH = "w";
    private static final String PIXEL_DENSITY = "pd";
    private static final String DEVICE_WIDTH = "dw";
    private static final String DEVICE_HEIGHT = "dh";

    public static void loadHTML(final Activity activity, final WebView webView,
            final String baseUrl, final String htmlFileName, final String htmlFileNameUrl) {
        // A file name without '?' yields an empty map, so every computed tag gets added.
        loadHTML(activity, webView, baseUrl, htmlFileName, convertParameters(htmlFileNameUrl));
    }

    public static void loadHTML(final Activity activity, final WebView webView,
            final String baseUrl, final String htmlFileName,
            final Map<String, Object> metaTagParameters) {
        BufferedReader br = null;
        StringBuffer buffer = new StringBuffer();
        String temp = null;
        try {
            String htmlFileNameWithPath = baseUrl.replace("file:///android_asset/", "")
                    + htmlFileName;
            // The web root is the APK assets or, once downloaded, a folder on the device
            br = new BufferedReader(new InputStreamReader(baseUrl.startsWith("file:///android_asset/")
                    ? activity.getAssets().open(htmlFileNameWithPath)
                    : new FileInputStream(htmlFileNameWithPath.replace("file://", ""))));
            while ((temp = br.readLine()) != null) {
                // readLine drops line terminators, so "\n" is put back; "\r\n" endings come out as
                // "\n".
                buffer.append(temp + "\n");
            }
        } catch (IOException e) {
            Log.e(WebViewUtil.class.getName(), "Error loading HTML: " + e);
            // A failed read leaves the WebView untouched.
            return;
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                }
            }
        }

        Map<String, Object> metaTags = new HashMap<String, Object>();
        DisplayMetrics dm = Generic.getDisplayMetrics(activity);
        int dw = dm.widthPixels;
        int dh = dm.heightPixels;
        String pd = String.valueOf(dm.density);
        // These are the laid-out view size, which reads 0 if the view has not been laid out yet.
        int w = webView.getWidth();
        int h = webView.getHeight();

        if (!metaTagParameters.containsKey(PIXEL_DENSITY)) {
            metaTags.put(PIXEL_DENSITY, pd);
            Log.d(WebViewUtil.class.getName(), "PD=" + pd);
        }
        if (!metaTagParameters.containsKey(WIDTH)) {
            metaTags.put(WIDTH, String.valueOf(w));
            Log.d(WebViewUtil.class.getName(), "w=" + w);
        }
        if (!metaTagParameters.containsKey(HEIGHT)) {
            metaTags.put(HEIGHT, String.valueOf(h));
            Log.d(WebViewUtil.class.getName(), "h=" + h);
        }
        if (!metaTagParameters.containsKey(DEVICE_WIDTH)) {
            metaTags.put(DEVICE_WIDTH, String.valueOf(dw));
            Log.d(WebViewUtil.class.getName(), "dw=" + dw);
        }
        if (!metaTagParameters.containsKey(DEVICE_HEIGHT)) {
            metaTags.put(DEVICE_HEIGHT, String.valueOf(dh));
            Log.d(WebViewUtil.class.getName(), "dh=" + dh);
        }
        if (metaTagParameters != null) {
            // Caller values are copied after the computed defaults, so on any shared key the
            // caller's value is the one kept.
            metaTags.putAll(metaTagParameters);
        }

        String data = addMetaTags(buffer.toString(), metaTags);
        webView.loadDataWithBaseURL(baseUrl, data, "text/html", "utf-8", null);
    }

    public static String removeParameters(final String source) {
        // Without '?' the whole string is kept; "page.html?w=3" gives "page.html".
        int paramIndex = source.indexOf('?');
        if (paramIndex == -1) {
            paramIndex = source.length();
        }
        return source.substring(0, paramIndex);
    }

    public static HashMap<String, Object> convertParameters(final String source) {
        HashMap<String, Object> parameters = new HashMap<String, Object>();
        int beginParams = source.indexOf('?');
        if (beginParams != -1) {
            String paramGroup = source.substring(beginParams + 1, source.length());
            String[] params = paramGroup.split("\\&");
            for (int i = 0; i < params.length; i++) {
                // The limit of 2 keeps later '=' signs in the value: "q=a=b" gives key "q" and
                // value "a=b".
                String[] param = params[i].split("=", 2);
                // The one-argument decode uses the platform default charset and turns '+' into a
                // space.
                String paramKey = URLDecoder.decode(param[0]);
                // A parameter without a value gets an empty one
                String paramValue = param.length > 1 ? URLDecoder.decode(param[1]) : "";
                // URL Params may have multiple values for the same param...
                if (!parameters.containsKey(paramKey)) {
                    parameters.put(paramKey, paramValue);
                } else {
                    // For "t=1&t=2&t=3" the value goes "1", then ["1","2"], then ["1","2","3"],
                    // with a new list built each time.
                    Object temp = parameters.get(paramKey);
                    // If the param does exists then create list
                    List<Object> list = new ArrayList<Object>();
                    if (temp instanceof List<?>) {
                        // If already a list, then extract values
                        list.addAll((List<?>) temp);
                    } else {
                        list.add(temp);
                    }
                    // Add new param to list and place back into params following
                    // iteration
                    list.add(paramValue);
                    parameters.put(paramKey, list);
                }
            }
        }
        return parameters;
    }

    private static String addMetaTags(final String originalContent, final Map<String, Object> tags) {
        StringBuilder bldr = new StringBuilder();

        int replacementIdx = originalContent.indexOf("</title>");
        // With no closing title tag the page is returned as is, with no meta tags at all.
        if (replacementIdx == -1) {
            return originalContent;
        }
        String firstHalf = originalContent.substring(0, replacementIdx);
        // 8 is the length of "</title>", so secondHalf starts just after the tag.
        String secondHalf = originalContent.substring(replacementIdx + 8);

        bldr.append(firstHalf);
        bldr.append("</title>");
        // The map is iterated in HashMap order, so the order of the tags is not fixed.
        for (String key : tags.keySet()) {
            if (!(tags.get(key) instanceof List<?>)) {
                bldr.append("\n\t<meta name=\"");
                bldr.append(encodeAttribute(key));
                bldr.append("\" content=\"");
                Object val = tags.get(key);
                bldr.append(encodeAttribute(val));
                bldr.append("\"/>");
            } else {
                // Each element of a list value becomes its own tag, all sharing the same name.
                List<?> list = (List<?>) tags.get(key);
                // For multiple values per key
                for (Object obj : list) {
                    bldr.append("\n\t<meta name=\"");
                    bldr.append(encodeAttribute(key));
                    bldr.append("\" content=\"");
                    bldr.append(encodeAttribute((String) obj) + "\" />");
                }
            }
        }
        bldr.append(secondHalf);

        return bldr.toString();
    }

    private static String encodeAttribute(final Object value) {
        // htmlEncode escapes quotes, '<', '>' and '&', so a quote inside a value does not end the
        // content attribute.
        return TextUtils.htmlEncode(String.valueOf(value));
    }

    public static String getWebViewDimensionsAsUrlParams(WebView webView) {
        // Uses the same "w" and "h" keys as the meta tags, so this string can be appended as a
        // query and read back by convertParameters.
        return "w=" + webView.getWidth() + "&h=" + webView.getHeight();
    }
}
