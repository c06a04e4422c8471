/*
 * Opens AboutPage from a one-row config and checks what it shows and how its web view client
 * treats links. A ContentItemKey row renders a downloaded article under the asset base URL. Mail
 * links and outside links leave as chooser intents. The gallery link is rewritten and loaded in
 * place, and back returns to the article. A URL row loads that address with the loading overlay up
 * until the page finishes.
 */
package com.renravel.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebViewClient;

import com.renravel.corelib.ConfigManager;
import com.renravel.corelib.DeviceUuidFactory;
import com.renravel.snowreport.AppRun;
import com.renravel.snowreport.LoadingScreenActivity;
import com.renravel.snowreport.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

import java.util.HashMap;

/** The about page opened from a settings row: its content from config, and the links on it. */
@RunWith(RobolectricTestRunner.class)
public class AboutPageTest {

	/**
	 * The application, created before each test by the Robolectric runner.
	 */
	final Application app = RuntimeEnvironment.getApplication();

	@After
	public void tearDown() throws Exception {
		AppRun.stopServer();
	}

	/**
	 * Replaces the config with a single row under configKey and launches AboutPage with that key
	 * as its extra, so the activity reads its content from the row.
	 */
	AboutPage open(String configKey, String source, String value) throws Exception {
		HashMap<String, Object> config = new HashMap<String, Object>();
		config.put(configKey, SettingsRowsTest.row(source, value));
		ConfigManager.getInstance().configureWithHashMap(config, true);
		return AppRun.launch(new Intent(app, AboutPage.class).putExtra(AboutActivityBase.EXTRA_CONFIG_KEY, configKey));
	}

	static String shownHtml(AboutPage about) {
		ShadowWebView.LoadDataWithBaseURL page = shadowOf(about.web).getLastLoadDataWithBaseURL();
		return page.baseUrl + " " + page.data;
	}

	/**
	 * Calls the client's shouldOverrideUrlLoading the way the web view would on a tap. The result
	 * tells whether the page handled the link itself.
	 */
	static boolean click(AboutPage about, String url) {
		WebViewClient client = shadowOf(about.web).getWebViewClient();
		return client.shouldOverrideUrlLoading(about.web, url);
	}

	@Test
	public void aboutPagesAndTheirLinks() throws Exception {
		AppRun.startServer();
		LoadingScreenActivity loading = AppRun.launch(new Intent(app, LoadingScreenActivity.class));
		// Waits for the loading screen to move on, so the content database that ContentItemKey
		// "news-3" is read from is in place.
		assertNotNull("the app loaded its content", AppRun.waitForStartedActivity(loading, 30000));

		AboutPage about = open(AboutActivityBase.ABOUT_RENRAVEL_CONFIG_KEY, "ContentItemKey", "news-3");
		String article = shownHtml(about);
		assertTrue(article, article.startsWith("file:///android_asset/ ") && article.contains("<h1>Early storm opens the season</h1>"));

		assertTrue(click(about, "mailto:bizdev@company.example"));
		// The mail link starts a chooser, and the mail intent is its EXTRA_INTENT.
		Intent mail = shadowOf(about).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("bizdev@snowreport.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		assertEquals(app.getString(R.string.app_name) + " inquiry", mail.getStringExtra(Intent.EXTRA_SUBJECT));

		// A link carrying zzext=AppGallery is not opened as given. The gallery URL with the app's
		// package, this device's id and the campaign is loaded in the same web view.
		click(about, "http://127.0.0.1:8765/showcase/?zzext=AppGallery");
		assertEquals("http://127.0.0.1:8765/gallery?from_app=com.renravel.snowreport&deviceid="
				+ new DeviceUuidFactory(about).getDeviceUuid() + "&from_campaign=zgallery", shadowOf(about.web).getLastLoadedUrl());

		// Any other http link leaves the app: a chooser wrapping an ACTION_VIEW of that URL.
		click(about, "http://example.com/tickets");
		Intent view = shadowOf(about).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_VIEW + " http://example.com/tickets", view.getAction() + " " + view.getData());

		// back leaves the gallery and shows the article again
		about.web.loadDataWithBaseURL(null, "<p>the gallery</p>", "text/html", "utf-8", null);
		// Back is consumed (true) and brings back the earlier article without finishing the
		// activity.
		assertTrue(about.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertEquals(article, shownHtml(about));
		assertTrue(!about.isFinishing());

		// the partner's page is a URL: the loading overlay shows until it has loaded
		AboutPage partner = open(AboutActivityBase.ABOUT_PARTNER_CONFIG_KEY, "URL", "http://127.0.0.1:8765/showcase/");
		assertEquals("http://127.0.0.1:8765/showcase/", shadowOf(partner.web).getLastLoadedUrl());
		View overlay = partner.getOverlay();
		assertEquals(View.VISIBLE, overlay.getVisibility());
		shadowOf(partner.web).getWebViewClient().onPageFinished(partner.web, "http://127.0.0.1:8765/showcase/");
		assertEquals(View.INVISIBLE, overlay.getVisibility());
	}
}
