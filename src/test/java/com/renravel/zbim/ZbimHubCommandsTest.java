package com.renravel.zbim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.renravel.snowreport.AppRun;
import com.renravel.zbi.webplayer.WebClientBridge;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.URLDecoder;

/**
 * The hub page's commands through the web bridge (WebClientBridge.exec, as the page's script calls it):
 * articles of a channel answered to the page, content/video/custom metrics, and the YouTube player with its
 * zbimyt:// callbacks.
 */
@RunWith(RobolectricTestRunner.class)
public class ZbimHubCommandsTest {
	@ClassRule
	public static final ExternalResource SERVICE = ZbimService.forClass(null);

	@Test
	public void hubPageCommandsThroughTheWebBridge() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		assertTrue(AppRun.waitFor(ZBiM::isReady, 60000));
		ZbimService.quickReconfig(app);

		ZBiM.launchContentHubActivity("zbimdb://snowreport/articles/spring-skiing.html");
		ContentHubActivity hub = AppRun.launch(shadowOf(app).getNextStartedActivity());
		WebView web = ZbimContentHubTest.hubWebView(hub);
		AppRun.waitFor(() -> shadowOf(web).getLastLoadedUrl() != null, 10000);
		String url = shadowOf(web).getLastLoadedUrl();
		// Asks the client for the page first, then reports the load finished, in the order a
		// WebView uses.
		ZbimContentHubTest.load(web, url);
		shadowOf(web).getWebViewClient().onPageFinished(web, url);
		// The bridge registered under this name is the object the page's script calls.
		WebClientBridge bridge = (WebClientBridge) shadowOf(web).getJavascriptInterface("WebClientBridge");

		bridge.exec("DataCommand.getArticlesForChannel", "{\"requestId\": \"r1\", \"channelId\": \"c1\", \"hub\": \"h1\"}");
		// The answer arrives as a javascript: URL that calls Api.clientCallback with requestId r1.
		assertTrue(AppRun.waitFor(() -> shadowOf(web).getLastLoadedUrl().startsWith("javascript:try{Api.clientCallback('r1'"), 10000));
		// The page gets a JSON array (as a JS string literal) of {uri: encoded, content: encoded twice}.
		String articles = URLDecoder.decode(URLDecoder.decode(URLDecoder.decode(jsUnescape(shadowOf(web).getLastLoadedUrl()), "UTF-8"), "UTF-8"), "UTF-8");
		// The positions fix the order powder-day, then spring-skiing, then avalanche-safety;
		// best-skis must be absent.
		int a1 = articles.indexOf("powder-day.html"), a2 = articles.indexOf("spring-skiing.html"), a3 = articles.indexOf("avalanche-safety.html");
		assertTrue(articles, a1 > 0 && a1 < a2 && a2 < a3 && !articles.contains("best-skis"));
		assertTrue(articles, articles.contains("Corn snow, sunscreen and timing"));

		bridge.exec("ZBiMCommand.reportContentItemLoaded", "{\"uri\": \"zbimdb://snowreport/articles/spring-skiing.html\"}");
		bridge.exec("ZBiMCommand.reportCustomMetric", "{\"event\": \"share\", \"network\": \"email\"}");
		bridge.exec("ZBiMCommand.reportVideoPlaying", "{\"videoId\": \"corn-101\", \"percentCompleted\": 0.0}");
		// The condition never holds, so this only waits 1.2 seconds between the start report and
		// the later video reports.
		AppRun.waitFor(() -> false, 1200);
		bridge.exec("ZBiMCommand.reportVideoPlaybackProgressUpdated", "{\"videoId\": \"corn-101\", \"percentCompleted\": 75.0}");
		bridge.exec("ZBiMCommand.reportVideoEnded", "{\"videoId\": \"corn-101\", \"percentCompleted\": 100.0}");

		bridge.exec("ZBiMCommand.playYouTubeVideo", "{\"requestId\": \"r2\", \"youTubePlayerURI\": \"zbimdb://snowreport/player/youtube.html\", \"youTubeId\": \"spring-ski-101\"}");
		ViewGroup videoLayer = hub.findViewById(R.id.fullscreen_youtube_video);
		WebView player = (WebView) videoLayer.getChildAt(0);
		AppRun.waitFor(() -> shadowOf(player).getLastLoadDataWithBaseURL() != null, 5000);
		assertEquals(View.VISIBLE, videoLayer.getVisibility());
		String playerPage = shadowOf(player).getLastLoadDataWithBaseURL().data;
		assertTrue(playerPage, playerPage.contains("videoId: \"spring-ski-101\""));

		WebViewClient playerClient = shadowOf(player).getWebViewClient();
		// The client must handle player_loaded and return true.
		assertTrue(playerClient.shouldOverrideUrlLoading(player, "zbimyt://player_loaded"));
		// Another 1.2-second pause before the progress report.
		AppRun.waitFor(() -> false, 1200);
		playerClient.shouldOverrideUrlLoading(player, "zbimyt://progress_updated?percent_played=60");
		playerClient.shouldOverrideUrlLoading(player, "zbimyt://playback_ended");
		// playback_ended hides the video layer.
		assertEquals(View.GONE, videoLayer.getVisibility());

		// Waits up to 20 seconds for the player's progress of 60; quotes inside the messages are
		// escaped, hence the backslashes.
		assertTrue(AppRun.waitFor(() -> ZbimService.sqsMessages().contains("percent_complete\\\":60"), 20000));
		// Removes that escaping so the checks can match plain JSON keys.
		String sent = ZbimService.sqsMessages().replace("\\\"", "\"");
		assertTrue(sent, sent.contains("\"metric_name\":\"content_started\""));
		assertTrue(sent, sent.contains("\"content_id\":\"zbimdb://snowreport/articles/spring-skiing.html\""));
		assertTrue(sent, sent.contains("\"metric_name\":\"custom_metric\"") && sent.contains("\"network\":\"email\""));
		assertTrue(sent, sent.contains("\"video_id\":\"corn-101\"") && sent.contains("\"percent_complete\":75"));
	}

	private static String jsUnescape(String s) {
		java.util.regex.Matcher m = java.util.regex.Pattern.compile("\\\\u([0-9a-fA-F]{4})").matcher(s);
		StringBuffer out = new StringBuffer();
		while (m.find()) {
			// quoteReplacement stops a $ or backslash produced by an escape from being read as a
			// group reference.
			m.appendReplacement(out, java.util.regex.Matcher.quoteReplacement(String.valueOf((char) Integer.parseInt(m.group(1), 16))));
		}
		return m.appendTail(out).toString();
	}
}
