/*
 * Waits for the SDK's content, opens the hub and checks its start page URL and the content the
 * WebView's client serves for it. It also checks the dark colour scheme on the window background.
 * A second hub is then started through an ActivityController so the test can drive its lifecycle.
 * Two history entries are pushed, Back is tapped, and the activity is destroyed before the main
 * looper runs two seconds of delayed work. The static helpers hubWebView and load are also used by
 * the other hub tests.
 */
package com.renravel.zbim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.renravel.snowreport.AppRun;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.nio.charset.StandardCharsets;
import java.time.Duration;

/**
 * launchContentHubActivity() (what Settings' "About" row calls) opens ContentHubActivity, which loads the
 * hub page from the downloaded content DB (zbimdb requests answered by ContentHubWebViewClient), in the app's
 * colour scheme (Dark).
 */
@RunWith(RobolectricTestRunner.class)
public class ZbimContentHubTest {
	@ClassRule
	public static final ExternalResource SERVICE = ZbimService.forClass(null);

	@Test
	public void hubShowsTheHubPageFromTheDownloadedContent() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		assertTrue(AppRun.waitFor(ZBiM::isReady, 60000));

		// With no argument, the hub opens at its default page, the snow hub checked below.
		ZBiM.launchContentHubActivity();
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertEquals(ContentHubActivity.class.getName(), intent.getComponent().getClassName());
		ContentHubActivity hub = AppRun.launch(intent);

		WebView web = hubWebView(hub);
		assertTrue(AppRun.waitFor(() -> shadowOf(web).getLastLoadedUrl() != null, 10000));
		String url = shadowOf(web).getLastLoadedUrl();
		assertEquals("zbimdb://snowreport/hubs/snow.html", url);
		String page = load(web, url);
		assertTrue(page, page.contains("<h1>Snow Report Hub</h1>"));
		assertTrue(page, page.contains("Powder day at Alta"));

		assertEquals(ZBiMColorScheme.Dark, ZBiM.getColorScheme());
		// The Dark scheme gives a black window background.
		assertEquals(Color.BLACK, ((ColorDrawable) hub.getWindow().getDecorView().getBackground()).getColor());

		// the user opens an article, taps Back and closes the hub within the one-second back delay
		ZBiM.launchContentHubActivity();
		// start returns the controller, which is needed for the pause, stop and destroy below.
		ActivityController<ContentHubActivity> second = AppRun.start(shadowOf(app).getNextStartedActivity());
		WebView secondWeb = hubWebView(second.get());
		assertTrue(AppRun.waitFor(() -> shadowOf(secondWeb).getLastLoadedUrl() != null, 10000));
		// Two entries give the WebView a page to go back to.
		shadowOf(secondWeb).pushEntryToHistory(url);
		shadowOf(secondWeb).pushEntryToHistory("zbimdb://snowreport/articles/powder-day.html");
		second.get().findViewById(R.id.com_renravel_zbim_back_button).performClick();
		second.pause().stop().destroy();
		// Two seconds covers the one-second back delay, so the work it posts runs after the
		// activity is destroyed.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
	}

	/**
	 * The hub's WebView is the placeholder's first child.
	 */
	static WebView hubWebView(android.app.Activity hub) {
		ViewGroup placeholder = hub.findViewById(R.id.com_renravel_zbim_webview_placeholder);
		return (WebView) placeholder.getChildAt(0);
	}

	/** What the WebView gets for a URL from the hub's WebViewClient (as the WebView asks it for each request). */
	static String load(WebView web, String url) throws Exception {
		// Calls the client directly; a null response means the URL was not intercepted, and the
		// assertion fails.
		WebResourceResponse response = shadowOf(web).getWebViewClient().shouldInterceptRequest(web, url);
		assertNotNull("intercepted " + url, response);
		// Reads the whole body and decodes it as UTF-8.
		return new String(response.getData().readAllBytes(), StandardCharsets.UTF_8);
	}
}
