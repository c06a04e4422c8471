package com.renravel.social;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.renravel.snowreport.AppRun;
import com.renravel.zbi.Page;
import com.renravel.zbi.ShadowPageWebView;
import com.renravel.zbi.ZBi;
import com.renravel.zbi.webplayer.WebClientBridge;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLog;

/**
 * Plays the page's part in a screen that hosts the web player (its WebView is the ZBi one): calls the bridge as
 * page script does (WebClientBridge.exec) and reads the answers the WebView receives. Test classes using it need
 * @Config(shadows = ShadowPageWebView.class).
 */
public final class WebPage<T extends Activity> {
	public final T activity;
	public final WebView webView;
	public final ActivityController<T> controller;

	private WebPage(ActivityController<T> controller) {
		this.controller = controller;
		this.activity = controller.get();
		this.webView = ZBi.getInstance().getWebView();
	}

	/** Creates, starts and resumes the host screen the intent names, with window focus. */
	public static <T extends Activity> WebPage<T> open(Class<T> type, Intent intent) {
		if (System.getenv("APP_LOG") != null) {
			ShadowLog.stream = System.out;
		}
		ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
		controller.windowFocusChanged(true);
		shadowOf(Looper.getMainLooper()).idle();
		return new WebPage<>(controller);
	}

	/** The page calls WebClientBridge.exec(cmd, json). */
	public void exec(String cmd, String json) {
		WebClientBridge bridge = (WebClientBridge) shadowOf(webView).getJavascriptInterface("WebClientBridge");
		assertNotNull("the page has the bridge", bridge);
		bridge.exec(cmd, json);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits for the answer to requestId (success or error): its javascript: URL, or null on time-out. */
	public String answer(String requestId, long timeoutMs) throws Exception {
		String[] found = new String[1];
		AppRun.waitFor(() -> (found[0] = find(requestId)) != null, timeoutMs);
		return found[0];
	}

	/** The value the page's script gets with the answer to requestId (see Page.payload). */
	public String payload(String requestId, long timeoutMs) throws Exception {
		String url = answer(requestId, timeoutMs);
		assertNotNull("the page got an answer to " + requestId, url);
		return Page.payload(url);
	}

	private String find(String requestId) {
		for (String url : ((ShadowPageWebView) Shadow.extract(webView)).loaded) {
			if (url.contains("Api.clientCallback('" + requestId + "'") || url.contains("Api.clientErrorCallback('" + requestId + "'")) {
				return url;
			}
		}
		return null;
	}
}
