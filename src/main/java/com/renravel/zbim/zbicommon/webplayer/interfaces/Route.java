/*
 * Contract for a named route that tests a scheme and builds an Intent from a URI.
 */
package com.renravel.zbim.zbicommon.webplayer.interfaces;

import android.content.Intent;

public interface Route {
	public String getName();
	
	public boolean matchesScheme(String protocol);
	
	public Intent getIntent(final String URI);
}
