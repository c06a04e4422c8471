/*
 * Drives ad commands through the ZBi bridge. Page.startApp and Page.open give a host screen whose
 * WebView is shadowed by ShadowPageWebView, so every answer the app sends back is a recorded
 * javascript: URL that Page.answer finds and Page.payload decodes. The single test runs in order:
 * the ad config, ad-click redirects, a microsite opened by AdCommand.open, commands from the
 * microsite's own page, its links and chrome buttons, and then the host page again. The order
 * matters because ZBi.getInstance().getWebView() moves to the microsite's view while it is shown
 * and has to return to the host page afterwards.
 */
package com.renravel.zbi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.renravel.corelib.ConfigManager;
import com.renravel.snowreport.AppRun;
import com.renravel.zbi.activities.AdActivity;
import com.renravel.zbi.activities.MicrositeActivity;
import com.renravel.zbi.activities.VideoActivity;
import com.renravel.zbi.utilities.ResourceUtility;
import com.renravel.zbi.webplayer.WebClientBridge;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;

import java.util.Map;

/** Ads in pages: AdCommand's routes, the microsite browser they open, and its links and buttons. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPageWebView.class, qualifiers = "hdpi")
public class AdCommandsTest {

	@After
	public void tearDown() throws Exception {
		AppRun.stopServer();
	}

	@Test
	public void pageAdsConfigClickAndMicrosite() throws Exception {
		Page.startApp();
		Page page = Page.open();

		// Read before the command, so the later check can show that building an InlineAd config
		// left the app-wide Defaults unchanged.
		Map<?, ?> advertising = ConfigManager.getInstance().hashmapForKey("AndroidAdvertising");
		Object appZone = ((Map<?, ?>) advertising.get("Defaults")).get("ZoneId");
		page.exec("AdCommand.getAdConfig", "{\"requestId\":\"cfg\",\"adArea\":\"news\",\"adType\":\"InlineAd\"}");
		JsonObject config = JsonParser.parseString(Page.payload(page.answer("cfg", 5000))).getAsJsonObject();
		// The expected ZoneId comes from InlineAdType's own Defaults, because the request names
		// adType InlineAd; both sides are compared as strings, since the config map may hold a
		// number.
		assertEquals(String.valueOf(((Map<?, ?>) ((Map<?, ?>) advertising.get("InlineAdType")).get("Defaults")).get("ZoneId")), config.get("ZoneId").getAsString());
		assertEquals("news", config.get("section").getAsString());
		assertEquals(page.host.getPackageName(), config.get("appname").getAsString());
		assertEquals("the app's own ad defaults stay as configured", appZone, ((Map<?, ?>) ConfigManager.getInstance().hashmapForKey("AndroidAdvertising").get("Defaults")).get("ZoneId"));

		// an ad click is followed through its redirect to the one screen for the destination
		page.exec("AdCommand.openAdLink", "{\"url\":\"http://127.0.0.1:8765/adclick?url=http%3A%2F%2F127.0.0.1%3A8765%2Fpromo.mp4\"}");
		// The adclick URL carries its destination, encoded, in the url parameter; the redirect
		// ends at an .mp4, so the video screen opens with that address.
		Intent video = AppRun.waitForStartedActivity(page.host, 10000);
		assertEquals(VideoActivity.class.getName(), video.getComponent().getClassName());
		assertEquals("http://127.0.0.1:8765/promo.mp4", video.getStringExtra(VideoActivity.EXTRA_VIDEO_URL));
		// A second wait that times out with null shows that the redirect did not also open a
		// browser.
		assertNull("only one screen opens", AppRun.waitForStartedActivity(page.host, 1000));
		VideoActivity player = AppRun.launch(video);
		player.onBackPressed();
		assertEquals(Activity.RESULT_OK, shadowOf(player).getResultCode());
		// getBooleanExtra defaults to true here, so the extra must be present and false.
		assertFalse(shadowOf(player).getResultIntent().getBooleanExtra(AdActivity.EXTRA_WAS_BACKGROUNDED, true));

		// after the page followed a YouTube link, an ad link opens its own address
		shadowOf(page.webView).getWebViewClient().shouldOverrideUrlLoading(page.webView, "https://www.youtube.com/watch?v=abc");
		page.exec("AdCommand.openAdLink", "{\"url\":\"http://127.0.0.1:8765/passes\"}");
		assertEquals("http://127.0.0.1:8765/passes", AppRun.waitForStartedActivity(page.host, 10000).getDataString());
		// a click-through that redirects to a path on its own server opens that address
		page.exec("AdCommand.openAdLink", "{\"url\":\"http://127.0.0.1:8765/adclick?url=%2Fpasses\"}");
		assertEquals("http://127.0.0.1:8765/passes", AppRun.waitForStartedActivity(page.host, 10000).getDataString());

		page.exec("AdCommand.open", "{\"requestId\":\"ad1\",\"url\":\"http://127.0.0.1:8765/showcase/\",\"injectZbi\":true}");
		Intent open = shadowOf(page.host).getNextStartedActivity();
		assertEquals(MicrositeActivity.class.getName(), open.getComponent().getClassName());
		// The answer carries the value null; the screen is already started by then.
		assertEquals("null", Page.payload(page.answer("ad1", 5000)));
		page.leave();
		MicrositeActivity microsite = AppRun.launch(open);
		WebView view = microsite.findViewById(ResourceUtility.getIdByName(microsite, "com_renravel_zbi_micrositeWebview"));
		// The microsite loads the requested path with added query parameters: the zbi version, a
		// width and the pixel density.
		Uri shown = Uri.parse(shadowOf(view).getLastLoadedUrl());
		assertEquals("/showcase/", shown.getPath());
		assertEquals("2.0", shown.getQueryParameter("zbi"));
		assertNotNull(shown.getQueryParameter("w"));
		// The hdpi qualifier gives density 1.5, and it is passed on unrounded.
		assertEquals("the screen's density, fraction and all", "1.5", shown.getQueryParameter("pd"));
		assertEquals(View.VISIBLE, microsite.findViewById(ResourceUtility.getIdByName(microsite, "com_renravel_zbi_bb_chrome_layout")).getVisibility());
		assertSame("the microsite's page now talks to ZBi", view, ZBi.getInstance().getWebView());

		// the microsite's page sets and reads its orientation
		WebClientBridge bridge = (WebClientBridge) shadowOf(view).getJavascriptInterface("WebClientBridge");
		bridge.exec("AdCommand.setOrientationProperties", "{\"requestId\":\"or1\",\"allowOrientationChange\":false,\"forceOrientation\":\"landscape\"}");
		bridge.exec("AdCommand.getOrientationProperties", "{\"requestId\":\"or2\"}");
		// Runs both posted commands before reading; the answers land in the microsite view's load
		// record, not in the host page's.
		shadowOf(Looper.getMainLooper()).idle();
		String answer = ((ShadowPageWebView) Shadow.extract(view)).loaded.stream().filter(u -> u.contains("'or2'")).findFirst().get();
		// The stored orientation comes back upper-case, with the allow flag as it was set.
		assertEquals(JsonParser.parseString("{\"allowOrientationChange\":false,\"forceOrientation\":\"LANDSCAPE\"}"), JsonParser.parseString(Page.payload(answer)));
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, microsite.getRequestedOrientation());

		// links in the microsite go to their routes; http pages load in place
		WebViewClient client = shadowOf(view).getWebViewClient();
		// Returning false lets the WebView load plain http pages itself.
		assertFalse(client.shouldOverrideUrlLoading(view, "http://127.0.0.1:8765/gallery"));
		// Each row holds a link, the action it must start, or, where the action is null, the class
		// of the screen it must start.
		String[][] links = {
				{"tel:5551234", Intent.ACTION_DIAL, null},
				{"geo:40.58,-111.63", Intent.ACTION_VIEW, null},
				{"mailto:patrol@alta.example?subject=Hi", Intent.ACTION_SEND, null},
				{"sms:5551234?body=Hi", Intent.ACTION_VIEW, null},
				{"zzvideo://127.0.0.1:8765/run.mp4", null, VideoActivity.class.getName()},
				{"zzbrandblast://127.0.0.1:8765/showcase/", null, MicrositeActivity.class.getName()},
				{"zzbrowser://127.0.0.1:8765/gallery", Intent.ACTION_VIEW, null}};
		for (String[] link : links) {
			assertTrue(link[0], client.shouldOverrideUrlLoading(view, link[0]));
			// Consumes exactly one started screen per link, so a link that started two would break
			// the rows after it.
			Intent started = shadowOf(microsite).getNextStartedActivity();
			if (link[1] != null) {
				assertEquals(link[0], link[1], started.getAction());
			} else {
				assertEquals(link[0], link[2], started.getComponent().getClassName());
			}
		}
		assertNull("one screen a link", shadowOf(microsite).getNextStartedActivity());

		// chrome: back goes back in the page's history, the Z button opens the vendor's page
		shadowOf(view).setCanGoBack(true);
		microsite.findViewById(ResourceUtility.getIdByName(microsite, "com_renravel_zbi_bb_back_button")).performClick();
		assertEquals(1, shadowOf(view).getGoBackInvocations());
		microsite.findViewById(ResourceUtility.getIdByName(microsite, "com_renravel_zbi_bb_z_button")).performClick();
		assertEquals("http://www.vendor-home.example/", shadowOf(view).getLastLoadedUrl());
		// Close takes no JSON and finishes the microsite.
		bridge.exec("AdCommand.close", null);
		assertTrue(microsite.isFinishing());

		// back on the host screen, its page talks to ZBi again
		page.comeBack();
		// Only after comeBack does the host page receive answers again; page.answer looks for or3
		// in the host WebView's load record.
		page.exec("AdCommand.getOrientationProperties", "{\"requestId\":\"or3\"}");
		assertNotNull(page.answer("or3", 5000));
	}
}
