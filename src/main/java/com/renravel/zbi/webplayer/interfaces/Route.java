/*
 * Checks a URL scheme and builds the Intent for a URL.
 */
package com.renravel.zbi.webplayer.interfaces;

import android.content.Intent;

public interface Route {

    public String getName();

    public boolean matchesScheme(String scheme);

    public Intent getIntent(String url);

}
