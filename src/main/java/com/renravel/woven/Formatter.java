package com.renravel.woven;

import android.view.View;

/**
 * Renders a content item into a view (for articles, a WebView) and returns that view.
 */
public interface Formatter {
	public View formatView(View view, ContentItem item);
}
