/*
 * Callbacks for a WebView's page lifecycle: load start, each resource load, load finish, load
 * errors and form resubmission prompts.
 */
package com.renravel.zbim.listeners;

import android.os.Message;
import android.webkit.WebView;

public interface OnPageActionListener {
	void onPageStarted(WebView view, String url);
	void onLoadResource(WebView view, String url);
	void onPageFinished(WebView view, String url);
	void onReceivedError(WebView view, int errorCode, String description, String failingUrl);
	void onFormResubmission(WebView view, Message dontResend, Message resend);
}
