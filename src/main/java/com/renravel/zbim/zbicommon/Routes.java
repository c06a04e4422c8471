/*
 * Builds Route objects that each recognise one URL scheme by its prefix and turn a matching URL
 * into an Android Intent. The targets are dialing, maps, e-mail, SMS, web viewing or an external
 * browser. Callers test matchesScheme and then call getIntent on the same route; the HTTP route
 * depends on that order, because matchesScheme stores state that getIntent reads. getRoutesMap and
 * getRoutesSet build new route instances on every call, holding the same six kinds of route keyed
 * by Type or in a list.
 */
package com.renravel.zbim.zbicommon;

import android.content.Intent;
import android.net.Uri;

import com.renravel.zbim.zbicommon.utilities.ParamUtility;
import com.renravel.zbim.zbicommon.webplayer.interfaces.Route;

import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

public final class Routes {

    /**
     * VIDEO and INTERNAL get no route in the map built below, so getRoutesMap().get returns null
     * for them.
     */
    public static enum Type {TEL, GEO, EMAIL, SMS, HTTP, VIDEO, INTERNAL, EXTERNAL}

    ;

    public static Map<Type, Route> getRoutesMap() {
        Map<Type, Route> map = new HashMap<Type, Route>();
        map.put(Type.TEL, Routes.getTelephoneRoute());
        map.put(Type.GEO, Routes.getGeolocationRoute());
        map.put(Type.EMAIL, Routes.getEmailRoute());
        map.put(Type.SMS, Routes.getSMSRoute());
        map.put(Type.HTTP, Routes.getHTTPRoute());
        map.put(Type.EXTERNAL, Routes.getExternalBrowserRoute());
        return map;
    }

    /**
     * The six prefixes tested do not overlap, so a URL matches at most one route here. The list
     * order does not change which route matches.
     */
    public static Vector<Route> getRoutesSet() {
        Vector<Route> list = new Vector<Route>();
        list.add(Routes.getTelephoneRoute());
        list.add(Routes.getGeolocationRoute());
        list.add(Routes.getEmailRoute());
        list.add(Routes.getSMSRoute());
        list.add(Routes.getHTTPRoute());
        list.add(Routes.getExternalBrowserRoute());
        return list;
    }

    /*
     * Telephone
     */
    public static Route getTelephoneRoute() {
        return new Route() {
            @Override
            public boolean matchesScheme(String url) {
                // The test is case-sensitive, so "TEL:" does not match, and a null url throws
                // NullPointerException. The other routes' prefix tests behave the same way.
                return url.startsWith("tel:") ? true : false;
            }

            @Override
            public Intent getIntent(String url) {
                // ACTION_DIAL opens the dialer with the number filled in rather than placing the
                // call.
                Intent callIntent = new Intent(Intent.ACTION_DIAL);
                Uri uri = Uri.parse(url);
                callIntent.setData(uri);
                return callIntent;
            }

            @Override
            public String getName() {
                return "TelephoneRoute";
            }
        };
    }

    /*
     * GeoLocation
     */
    public static Route getGeolocationRoute() {
        return new Route() {
            @Override
            public boolean matchesScheme(String url) {
                return url.startsWith("geo:") ? true : false;
            }

            @Override
            public Intent getIntent(String url) {
                Intent geoIntent = new Intent(Intent.ACTION_VIEW);
                geoIntent.setData(Uri.parse(url));
                return geoIntent;
            }

            @Override
            public String getName() {
                return "GeolocationRoute";
            }
        };
    }

    /*
     * Email
     */
    public static Route getEmailRoute() {
        return new Route() {
            @Override
            public boolean matchesScheme(String url) {
                return url.startsWith("mailto:") ? true : false;
            }

            @Override
            public Intent getIntent(String url) {
                Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
                Uri uri = Uri.parse(url);
                emailIntent.setData(uri);

                // type = "message/rfc822" targets e-mail apps
                emailIntent.setType("message/rfc822");

                // pack to email list string
                try {
                    // The address part runs from just after the 7-character "mailto:" prefix up to
                    // the first '?' or the end. For example, "mailto:x?subject=Hi" gives "x". A
                    // comma-separated list stays one string in the array.
                    int endIndex = (url.indexOf('?') == -1) ? url.length() : url.indexOf('?');
                    String addressList = url.substring(7, endIndex);
                    emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{addressList});
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // parse and pack body
                try {
                    // If looking up or decoding the body throws, the stack trace is printed and no
                    // text extra is added. The subject block below handles its failures the same
                    // way, independently.
                    String body = ParamUtility.getQueryParameter(url, "body");
                    body = URLDecoder.decode(body, "UTF-8");
                    emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, body);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // parse and pack subject
                try {
                    String subject = ParamUtility.getQueryParameter(url, "subject");
                    subject = URLDecoder.decode(subject, "UTF-8");
                    emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                return emailIntent;
            }

            @Override
            public String getName() {
                return "EmailRoute";
            }
        };
    }

    /*
     * SMS
     */
    public static Route getSMSRoute() {
        return new Route() {
            @Override
            public boolean matchesScheme(String url) {
                return url.startsWith("sms:") ? true : false;
            }

            @Override
            public Intent getIntent(String url) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                Uri uri = Uri.parse(url);
                intent.setData(uri);

                // The address ends at the first '?' or at the end of url. For example,
                // "sms:123?body=a%26b" gives address "123", and after decoding below, body "a&b".
                int endofaddressIndex = url.indexOf('?') == -1 ? url.length() : url.indexOf('?');

                try {
                    String address = url.substring(4, endofaddressIndex);

                    // An empty address, as in "sms:?body=x", leaves the address extra out.
                    if (address.length() > 0) {
                        intent.putExtra("address", address);
                    }
                } catch (IndexOutOfBoundsException e) {
                }

                String body = ParamUtility.getQueryParameter(url, "body");

                /* We need to decode the string because if the SMS body contains ampersands (&), they will be encoded as %26 in the URL */
                if (body != null) {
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
            // Set by matchesScheme only when the host contains "youtube.com", and cleared on
            // every other call. Once set, getIntent uses it instead of its url argument.
            private Uri uri = null;

            @Override
            public boolean matchesScheme(String url) {
                // getHost returns null for a URL without a host part. The resulting
                // NullPointerException is caught, so uri stays null and the scheme test below
                // still runs.
                Uri uri = Uri.parse(url);
                this.uri = null;
                try {
                    if (uri.getHost().contains("youtube.com")) {
                        this.uri = uri;
                    }
                } catch (NullPointerException e) {
                }
                // Any url starting with "http" matches, which covers https too. The YouTube check
                // above only decides which Uri getIntent uses.
                return url.startsWith("http") ? true : false;
            }

            @Override
            public Intent getIntent(String url) {
                Intent hyperlinkIntent;

                // Using the stored Uri ties the result to the last matchesScheme call on this
                // instance, not to the url argument.
                if (this.uri != null) {
                    hyperlinkIntent = new Intent(Intent.ACTION_VIEW, this.uri);
                } else {
                    hyperlinkIntent = new Intent(Intent.ACTION_VIEW);
                    hyperlinkIntent.setData(Uri.parse(url));
                }
                return hyperlinkIntent;
            }

            @Override
            public String getName() {
                return "HTTPRoute";
            }
        };
    }

    /*
     * External Browser
     */
    public static Route getExternalBrowserRoute() {
        return new Route() {
            @Override
            public boolean matchesScheme(String url) {
                return url.startsWith("zzbrowser") ? true : false;
            }

            @Override
            public Intent getIntent(String url) {
                Intent externalBrowser = new Intent(Intent.ACTION_VIEW, Uri.parse(url.replaceFirst("^zzbrowser", "http")));
                return externalBrowser;
            }

            @Override
            public String getName() {
                return "ExternalBrowser";
            }
        };
    }
}
