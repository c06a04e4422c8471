/*
 * Opens two content hubs through Robolectric, reports a custom metric through the second hub's
 * JavaScript bridge, then polls the test service until the first metrics upload arrives and checks
 * its common attributes and its per-metric fields. Metrics are keyed by name in a map, so when a
 * name repeats only its last entry is checked. Content session IDs are gathered separately into a
 * set, which lets both hubs' sessions be counted. The test ends by writing a cut-short metrics
 * cache and building a new MetricsManager over it, and it passes only if that constructor does not
 * throw.
 */
package com.renravel.zbim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.webkit.WebView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.renravel.snowreport.AppRun;
import com.renravel.zbi.webplayer.WebClientBridge;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Session, content-use and custom metrics reach the SQS stand-in (after Cognito/STS sign-in) at the first
 * upload, one minute after start, as {"common_attributes": {...}, "metrics": [...]}.
 */
@RunWith(RobolectricTestRunner.class)
public class ZbimMetricsTest {
	@ClassRule
	public static final ExternalResource SERVICE = ZbimService.forClass(null);

	@Test
	public void metricsReachTheQueue() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		assertTrue(AppRun.waitFor(ZBiM::isReady, 60000));
		ZBiM.launchContentHubActivity();
		// The controller is kept so that the test can later pause, stop and destroy this first hub
		// in a chosen order.
		ActivityController<ContentHubActivity> first = AppRun.start(shadowOf(app).getNextStartedActivity());
		WebView web = ZbimContentHubTest.hubWebView(first.get());
		// The result of this wait is not asserted. It only gives the activity time to hand its URL
		// to the WebView, which is read on the next line.
		AppRun.waitFor(() -> shadowOf(web).getLastLoadedUrl() != null, 10000);
		String hub = shadowOf(web).getLastLoadedUrl();
		// Robolectric's WebView does not run pages, so the test loads the hub itself and then
		// fires onPageFinished by hand.
		ZbimContentHubTest.load(web, hub);
		shadowOf(web).getWebViewClient().onPageFinished(web, hub);
		// This session ID is read while the first hub is the active one, and it must later appear
		// among the uploaded content sessions.
		String firstSession = ZBiMInternal.getInstance(app).getActiveContentHub().getContentSessionID();

		// a second hub opens, and the first one closes before the second one's page has finished
		ZBiM.launchContentHubActivity();
		// The first hub is paused before the second one is built, in the order Android uses when a
		// new activity covers an old one.
		first.pause();
		WebView second = ZbimContentHubTest.hubWebView(AppRun.launch(shadowOf(app).getNextStartedActivity()));
		// The first hub is destroyed before the second hub's page has finished, which is the
		// overlap this test covers.
		first.stop().destroy();
		shadowOf(second).getWebViewClient().onPageFinished(second, hub);
		((WebClientBridge) shadowOf(second).getJavascriptInterface("WebClientBridge")).exec("ZBiMCommand.reportCustomMetric", "{\"event\": \"share\"}");

		// The first upload comes one minute after start, so the wait allows up to 100 s.
		assertTrue("first upload", AppRun.waitFor(() -> !ZbimService.sqsMessages().equals("[]"), 100000));
		// sqsMessages returns a JSON array of strings, and each string is a message body that is
		// itself JSON, so it is parsed twice. Only the first message is examined.
		JsonObject body = JsonParser.parseString(JsonParser.parseString(ZbimService.sqsMessages()).getAsJsonArray().get(0).getAsString()).getAsJsonObject();
		JsonObject common = body.getAsJsonObject("common_attributes");
		assertEquals("com.renravel.snowreport", common.get("app_id").getAsString());
		assertEquals("1.3.0", common.get("sdk_version").getAsString());
		assertEquals("ANDROID", common.get("platform").getAsString());
		assertEquals("SDK", common.get("metrics_source").getAsString());

		Map<String, JsonObject> metrics = new HashMap<>();
		Set<String> contentSessions = new HashSet<>();
		for (JsonElement m : body.getAsJsonArray("metrics")) {
			String name = m.getAsJsonObject().get("metric_name").getAsString();
			metrics.put(name, m.getAsJsonObject());
			if (name.equals("content_session_updated")) {
				contentSessions.add(m.getAsJsonObject().get("content_session_id").getAsString()); // each hub reports its own session
			}
		}
		String user = ZBiM.getActiveUser();
		String sdkSession = metrics.get("sdk_session_updated").get("sdk_session_id").getAsString();
		assertEquals(user, metrics.get("user_session_updated").get("user_id").getAsString());
		assertEquals(user, metrics.get("new_user_activated").get("user_id").getAsString());
		assertEquals(sdkSession, metrics.get("new_user_activated").get("sdk_session_id").getAsString());
		assertEquals("cellular", metrics.get("db_downloaded").get("network_type").getAsString()); // Robolectric's network
		assertEquals(hub, metrics.get("content_started").get("content_id").getAsString());
		assertEquals("hub", metrics.get("content_started").get("content_type").getAsString());
		assertTrue(contentSessions.contains(firstSession));
		// Exactly two distinct session IDs are expected, one from each hub, even though the first
		// hub closed early.
		assertEquals("two hubs, two sessions", 2, contentSessions.size());
		assertEquals("share", metrics.get("custom_metric").get("event").getAsString());
		assertEquals(sdkSession, metrics.get("custom_metric").get("sdk_session_id").getAsString());

		// a cache of unreported metrics cut short (the app was killed while writing it) is read at the next start
		ZBiMInternal sdk = ZBiMInternal.getInstance(app);
		// The written text stops partway through a JSON object, like a cache cut short when the
		// app was killed, and the constructor below must cope with it.
		Files.write(new File(sdk.getContext().getCacheDir(), "metrics.zbim").toPath(), "[{\"metric_name\": \"sdk_session_upd".getBytes(StandardCharsets.UTF_8));
		new MetricsManager(sdk);
	}
}
