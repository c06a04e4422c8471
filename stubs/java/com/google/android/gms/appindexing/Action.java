// Stand-in for Google Play services App Indexing (not served by Maven Central): Action, a user
// action on an app page (type, name, web URL and app URI).
package com.google.android.gms.appindexing;

import android.net.Uri;

public class Action {

    private final String type;
    private final String name;
    private final Uri webUrl;
    private final Uri appUri;

    private Action(String type, String name, Uri webUrl, Uri appUri) {
        this.type = type;
        this.name = name;
        this.webUrl = webUrl;
        this.appUri = appUri;
    }

    public static Action newAction(String type, String name, Uri webUrl, Uri appUri) {
        return new Action(type, name, webUrl, appUri);
    }

    @Override
    public String toString() {
        return "Action{type=" + type + ", name=" + name + ", webUrl=" + webUrl + ", appUri=" + appUri + "}";
    }
}
