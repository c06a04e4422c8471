package com.renravel.corelib;

import android.content.Context;

/**
 * Looks up resources of the given context's package (held for TwitterHelper; its lookups by name
 * go through com.renravel.zbi.utilities.ResourceUtility and TwitterHelper's own helpers).
 */
public class ResourceUtility {

	protected Context mContext;

	public ResourceUtility(Context context) {
		mContext = context;
	}
}
