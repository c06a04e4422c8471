/*
 * Waits for the SDK to be ready, then opens the hub three ways and checks what each WebView loads.
 * The three ways are launchContentHubActivity with a URI, launchContentHubActivity with a tags
 * array, and getContentHubFragment added to a plain FragmentActivity. Page content is read through
 * ZbimContentHubTest.load, which asks the WebView's client for the response. For the fragment, the
 * test also checks that the bottom chrome is hidden and that a scroll reaches the fragment's
 * listener.
 */
package com.renravel.zbim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.renravel.snowreport.AppRun;
import com.renravel.zbim.listeners.OnScrollListener;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The hub opened at a URI, at the hub best matching given tags, and as a fragment in a host activity. */
@RunWith(RobolectricTestRunner.class)
public class ZbimContentHubTargetsTest {
	@ClassRule
	public static final ExternalResource SERVICE = ZbimService.forClass(null);

	@Test
	public void hubOpensAtUriTagsAndAsFragment() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// Gives the content up to 60 seconds to download before any hub opens.
		assertTrue(AppRun.waitFor(ZBiM::isReady, 60000));

		ZBiM.launchContentHubActivity("zbimdb://snowreport/articles/spring-skiing.html");
		WebView article = ZbimContentHubTest.hubWebView(AppRun.launch(shadowOf(app).getNextStartedActivity()));
		// An article URI is loaded with #article appended.
		assertEquals("zbimdb://snowreport/articles/spring-skiing.html#article", loadedUrl(article));
		assertTrue(ZbimContentHubTest.load(article, loadedUrl(article)).contains("<h1>Spring skiing tips</h1>"));

		ZBiM.launchContentHubActivity(new String[] {"gear"});
		WebView gearHub = ZbimContentHubTest.hubWebView(AppRun.launch(shadowOf(app).getNextStartedActivity()));
		// The tag gear leads to the gear hub, loaded with no fragment suffix.
		assertEquals("zbimdb://snowreport/hubs/gear.html", loadedUrl(gearHub));

		FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		ContentHubFragment fragment = ZBiM.getContentHubFragment("zbimdb://snowreport/channels/reviews.html");
		// A one-element array lets the anonymous listener store a value that the test reads
		// afterwards.
		final String[] scrolledTo = new String[1];
		fragment.setOnScrollListener(new OnScrollListener() {
			public void onScroll(int absX, int absY) {
			}

			// Only scroll starts are recorded, in the form x,y.
			public void onScrollStarting(int absX, int absY) {
				scrolledTo[0] = absX + "," + absY;
			}

			public void onScrollEnding(int absX, int absY) {
			}
		});
		// commitNow attaches the fragment at once, so its view exists on the next line.
		host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
		ViewGroup placeholder = fragment.getView().findViewById(R.id.com_renravel_zbim_webview_placeholder);
		// The WebView is the placeholder's first child.
		WebView channel = (WebView) placeholder.getChildAt(0);
		assertEquals("zbimdb://snowreport/channels/reviews.html#channel", loadedUrl(channel));
		assertTrue(ZbimContentHubTest.load(channel, loadedUrl(channel)).contains("<h1>Gear reviews</h1>"));
		assertEquals(View.GONE, fragment.getView().findViewById(R.id.com_renravel_zbim_bottom_chrome_layout).getVisibility());
		// Scrolling to (0, 300) must reach onScrollStarting with those values.
		channel.scrollTo(0, 300);
		assertEquals("the scroll listener gets where the page scrolled to", "0,300", scrolledTo[0]);
	}

	/**
	 * Polls up to 10 seconds for a load, then returns the last loaded URL, which is null if
	 * nothing loaded in time.
	 */
	private static String loadedUrl(WebView web) throws Exception {
		AppRun.waitFor(() -> shadowOf(web).getLastLoadedUrl() != null, 10000);
		return shadowOf(web).getLastLoadedUrl();
	}
}
