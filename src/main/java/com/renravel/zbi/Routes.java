/*
 * Builds the Route objects that turn a URL into an Android Intent: the phone dialer, a map view,
 * an email compose, SMS, a web view, the in-app video player, the in-app microsite browser, or the
 * external browser. Each route decides by a prefix or parse check in matchesScheme and then builds
 * its Intent in getIntent. Every getter returns a new anonymous instance. The HTTP route stores
 * state between its two calls, so its matchesScheme must run before getIntent on the same
 * instance. The video and internal-browser routes read the WebView Context from the ZBi singleton,
 * so they need ZBi's WebView set first.
 */
package com.renravel.zbi;

import android.content.Intent;
import android.net.Uri;

import com.renravel.zbi.activities.MicrositeActivity;
import com.renravel.zbi.activities.VideoActivity;
import com.renravel.zbi.utilities.ParamUtility;
import com.renravel.zbi.webplayer.interfaces.Route;

import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

@SuppressWarnings("ALL")
public final class Routes {
    
    public enum Type { TEL, GEO, EMAIL, SMS, HTTP, VIDEO, INTERNAL, EXTERNAL }
    
    /**
     * Calls every factory again, so these instances are separate from those in getRoutesSet and
     * from ZBi's list; the HTTP route's stored Uri is not shared between them.
     */
    public static Map<Type, Route> getRoutesMap() {
        Map<Type, Route> routes = new HashMap<Type, Route>();
        
        routes.put(Type.TEL, getTelephoneRoute());
        routes.put(Type.GEO, getGeolocationRoute());
        routes.put(Type.EMAIL, getEmailRoute());
        routes.put(Type.SMS, getSMSRoute());
        routes.put(Type.HTTP, getHTTPRoute());
        routes.put(Type.VIDEO, getVideoRoute());
        routes.put(Type.INTERNAL, getInternalBrowserRoute());
        routes.put(Type.EXTERNAL, getExternalBrowserRoute());
        
        return routes;
    }

    public static Vector<Route> getRoutesSet() {
        Vector<Route> routes = new Vector<Route>();
        
        routes.add(getVideoRoute());
        routes.add(getTelephoneRoute());
        routes.add(getGeolocationRoute());
        routes.add(getEmailRoute());
        routes.add(getSMSRoute());
        routes.add(getHTTPRoute());
        routes.add(getInternalBrowserRoute());
        routes.add(getExternalBrowserRoute());
        return routes;
    }
    
    /**
     * Routes for telephone
     *
     * @return Route for telephone calls
     */
    public static Route getTelephoneRoute() {
        return new Route() {
            @Override
            public boolean matchesScheme(String scheme) {
                // The argument is the whole URL, tested by prefix, so "tel:5551234" matches.
                return scheme.startsWith("tel:");
            }

            @Override
            public Intent getIntent(String url) {
                // ACTION_DIAL opens the dialer with the number filled in; it does not place the
                // call.
                final Intent intent = new Intent(Intent.ACTION_DIAL);
                intent.setData(Uri.parse(url));
                return intent;
            }

            @Override
            public String getName() {
                return "TelephoneRoute";
            }
        };
    }

    /**
     * Route for maps the user interface.
     *
     * @return Route for geolocation
     */
    public static Route getGeolocationRoute() {
        return new Route() {
            @Override
            public boolean matchesScheme(String scheme) {
                return scheme.startsWith("geo:");
            }

            @Override
            public Intent getIntent(String url) {
                // The geo: URL is handed unchanged to whatever app handles viewing that scheme.
                final Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                return intent;
            }

            @Override
            public String getName() {
                return "GeolocationRoute";
            }
        };
    }

    public static Route getEmailRoute() {
        return new Route() {
            @Override
            public boolean matchesScheme(String scheme) {
                return scheme.startsWith("mailto:");
            }

            @Override
            public Intent getIntent(String url) {
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setData(Uri.parse(url));
                intent.setType("message/rfc822");

                try {

                    String to[] = new String[1];
                    String temp = url.substring("mailto:".length(), (url.indexOf('?') != -1) ? url.indexOf('?') : url.length());

                    to[0] = temp;
                    intent.putExtra(Intent.EXTRA_EMAIL, to);


                } catch (Exception x) {
                    x.printStackTrace();
                }
                // Each extra has its own try block, so a body that is missing or can't be decoded
                // still leaves the recipient and subject in place.
                try {

                    String body = ParamUtility.getQueryParameter(url, "body");
                    // URLDecoder.decode throws NullPointerException when the parameter came back
                    // null; the catch then just leaves EXTRA_TEXT unset.
                    body = URLDecoder.decode(body, "UTF-8");
                    intent.putExtra(Intent.EXTRA_TEXT, body);

                } catch (Exception x) {
                    x.printStackTrace();
                }
                try {

                    String subject = ParamUtility.getQueryParameter(url, "subject");
                    subject = URLDecoder.decode(subject, "UTF-8");
                    intent.putExtra(Intent.EXTRA_SUBJECT, subject);
                } catch (Exception x) {
                    x.printStackTrace();
                }
                return intent;
            }

            @Override
            public String getName() {
                return "EmailRoute";
            }
        };
    }

    /**
     * Route for SMS the user interface.
     *
     * @return Route for SMS
     */
    public static Route getSMSRoute() {
        return new Route() {
            @Override
            public boolean matchesScheme(String scheme) {
                return scheme.startsWith("sms:");
            }

            @Override
            public Intent getIntent(String url) {
                final Intent intent = new Intent(Intent.ACTION_VIEW);
                final Uri uri = Uri.parse(url);
                intent.setData(uri);

                // The address is everything between "sms:" and the query string, if any.
                final int o = url.indexOf('?');
                // Address ends at the first '?', or at the end when there is no query:
                // "sms:12345?body=Hi" gives end index 9 and address "12345".
                int stringLength = (o == -1) ? url.length() : o;
                try {
                    String address = url.substring("sms:".length(), stringLength);

                    // Adds the given address to the "address" field of the newly created intent.
                    if (address.length() > 0)
                        intent.putExtra("address", address);
                } catch (IndexOutOfBoundsException ex) {
                    //Leave address blank if cant find.
                }

                // In case there's an SMS body, pass it on decoded.
                String body = ParamUtility.getQueryParameter(url, "body");
                if (body != null) {
                    // The one-argument decode uses the platform default charset, unlike the email
                    // route, which decodes as UTF-8.
                    body = URLDecoder.decode(body);
                    intent.putExtra("sms_body", body);
                }

                intent.setType("vnd.android-dir/mms-sms");
                return intent;
            }

            @Override
            public String getName() {
                return "SMSRoute";
            }
        };
    }

    public static Route getHTTPRoute() {
        return new Route() {
            // Holds the Uri from the last matchesScheme call, but only when its host contains
            // "youtube.com"; getIntent then uses it in place of its own url argument.
            private Uri uri;

            @Override
            public boolean matchesScheme(String scheme) {
                Uri uri = Uri.parse(scheme);
                // Cleared on every check so a YouTube match from an earlier URL can't carry over
                // into the next getIntent.
                this.uri = null;
                try {
                    //check if it is a youtube video
                    if (uri.getHost().contains("youtube.com"))
                        this.uri = uri;
                } catch (NullPointerException ignore) {
                }
                return scheme.startsWith("http");
            }

            @Override
            public Intent getIntent(String url) {
                final Intent intent;
                if (uri != null) {
                    intent = new Intent(Intent.ACTION_VIEW, uri);
                } else {
                    intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(url));
                }
                return intent;
            }

            @Override
            public String getName() {
                return "HTTPRoute";
            }
        };
    }


    public static Route getVideoRoute() {
        return new Route() {
            @Override
            public boolean matchesScheme(String scheme) {
                // A "zzvideo" prefix always matches. Any other string must parse as a
                // java.net.URL, and strings it rejects count as no match.
                if (!scheme.startsWith("zzvideo")) {
                    URL url;
                    try {
                        url = new URL(scheme);
                    } catch (MalformedURLException e) {
                        e.printStackTrace();
                        return false;
                    }

                    return  url.getProtocol().compareToIgnoreCase("rtsp") == 0 ||
                            url.getProtocol().compareToIgnoreCase("rtmp") == 0 ||
                            url.toString().matches(".+\\.(?i:(mov|m4v|flv|mp4|mpg|avi|wmv|ogg|3gp)).*");
                }

                return true;
            }

            @Override
            public Intent getIntent(final String url) {
                // The activity is started from the ZBi WebView's Context, so ZBi.setup or
                // setWebView must have run first.
                final Intent intent = new Intent(ZBi.getInstance().getWebView().getContext(), VideoActivity.class);
                intent.putExtra(VideoActivity.EXTRA_VIDEO_URL, url.replace("zzvideo", "http"));
                return intent;
            }

            @Override
            public String getName() {
                return "VideoRoute";
            }
        };
    }


    /**
     * Route for internal browser.
     *
     */
    private static Route getInternalBrowserRoute() {
        return new Route() {
            @Override
            public boolean matchesScheme(String scheme) {
                // Private, but still included in both getRoutesMap and getRoutesSet.
                return scheme.startsWith("zzbrandblast");
            }

            @Override
            public Intent getIntent(String url) {
                // The microsite gets ZBi's current orientation properties and the URL with
                // "zzbrandblast" replaced by "http", and its two boolean extras are set to true.
                final Intent intent = new Intent(ZBi.getInstance().getWebView().getContext(), MicrositeActivity.class);
                intent.putExtra(MicrositeActivity.EXTRA_ORIENTATION_PROPERTIES, ZBi.getInstance().getOrientationProperties());
                intent.putExtra(MicrositeActivity.EXTRA_URI, Uri.parse(url.replace("zzbrandblast", "http")));
                intent.putExtra(MicrositeActivity.EXTRA_INJECT_ZBI, true);
                intent.putExtra(MicrositeActivity.EXTRA_ALLOW_BROWSING, true);
                return intent;
            }

            @Override
            public String getName() {
                return "InternalBrowserRoute";
            }
        };
    }

    public static Route getExternalBrowserRoute() {
        return new Route() {
            @Override
            public boolean matchesScheme(String scheme) {
                return scheme.startsWith("zzbrowser");
            }

            @Override
            public Intent getIntent(String url) {
                final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url.replaceFirst("^zzbrowser", "http")));
                return intent;
            }

            @Override
            public String getName() {
                return "ExternalBrowser";
            }
        };
    }

}
