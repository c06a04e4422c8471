/*
 * Follows a favourite resort from the main screen's Resorts tab into ResortDetailsActivity and
 * checks several things: the URL its WebView loads, the page the local server serves for it, and
 * how the activity answers the page's client_notify resource loads (metric names, share-button
 * visibility, external links, unload) and the share flow. Its static helpers start the app up to
 * the main screen, open the details for a resort id, read the last loaded URL, fetch a URL over
 * HTTP and replay a page notice. Other test classes reuse them, and starting the app comes first
 * because it also starts the server.
 */
package com.renravel.snowreport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TabHost;

import com.renravel.snowreport.utilities.FavoritesManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** A favourite resort opened from the Resorts tab: its page from the content server, the page's messages, share. */
@RunWith(RobolectricTestRunner.class)
public class ResortDetailsTest {

	/**
	 * The same id appears as the push extra, in the page path /resort/303001 and in the share and
	 * metric tests.
	 */
	static final String ELK_RIDGE = "303001"; // stubs/content-server/data/resorts.csv

	@After
	public void tearDown() throws Exception {
		AppRun.stopServer();
	}

	/** Starts the app from the launcher until the snow database is in; returns the main screen's intent. */
	static Intent loadApp() throws Exception {
		AppRun.startServer();
		LoadingScreenActivity loading = AppRun.launch(new Intent(RuntimeEnvironment.getApplication(), LoadingScreenActivity.class));
		// Allows up to 30 s for the loading screen to fetch the database and start the next
		// screen; a null result fails the assertion below.
		Intent main = AppRun.waitForStartedActivity(loading, 30000);
		assertNotNull("the loading screen starts the main screen", main);
		return main;
	}

	static ResortDetailsActivity openDetails(String scId) throws ClassNotFoundException {
		// The resort id goes in BUNDLE_PARAM_FCM_PUSH_EXTRA, the same extra the Resorts tab puts
		// on the details intent it starts.
		return AppRun.launch(new Intent(RuntimeEnvironment.getApplication(), ResortDetailsActivity.class)
				.putExtra("BUNDLE_PARAM_FCM_PUSH_EXTRA", scId));
	}

	static String loadedUrl(ResortDetailsActivity details) {
		// Null when the activity loaded nothing, as for a non-favourite that finishes at once.
		return shadowOf((WebView) details.findViewById(R.id.webview)).getLastLoadedUrl();
	}

	static String fetch(String url) throws Exception {
		AppRun.startServer(); // again, in case a test run elsewhere on this machine stopped the server it shared
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		// A status other than 200 fails with the URL as the message, before the body is read.
		assertEquals(url, 200, c.getResponseCode());
		try (InputStream in = c.getInputStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/** What the resort page's script does: a resource load of client_notify with the message as query. */
	static void pageNotifies(ResortDetailsActivity details, String query) {
		WebView web = details.findViewById(R.id.webview);
		WebViewClient client = shadowOf(web).getWebViewClient();
		// onLoadResource is called directly, as the WebView would call it for the script's
		// request; the query is URL-encoded, so view=%2Fresort carries view=/resort.
		client.onLoadResource(web, "http://127.0.0.1:8765/resort/client_notify?" + query);
	}

	@Test
	public void favouriteResortPageNotificationsAndShare() throws Exception {
		Intent mainIntent = loadApp();
		// The favourite is added before MainActivity launches, so the Resorts tab's first row
		// holds it in its resort1 box.
		FavoritesManager.getSharedManager().addResortWithId(ELK_RIDGE);
		MainActivity main = AppRun.launch(mainIntent);
		TabHost tabs = main.findViewById(R.id.newResortsTabHost);
		View box = tabs.getCurrentView().findViewById(R.id.resort1);
		assertNotNull("the Resorts tab shows the favourite", box);
		box.performClick();
		// Under Robolectric the click only records the intent; launching it creates the details
		// activity.
		ResortDetailsActivity details = AppRun.launch(shadowOf(main).getNextStartedActivity());

		String url = loadedUrl(details);
		// With the unit preferences untouched, both cm and celsius are false, the imperial case
		// that the metric test turns around.
		assertEquals("http://127.0.0.1:8765/resort/303001?cm=false&celsius=false&version=3.4", url);
		String page = fetch(url);
		assertTrue(page, page.contains("<h1 id=\"name\">Elk Ridge</h1>"));
		assertTrue(page, page.contains("<td id=\"new-snow\">6\"</td>") && page.contains("<td id=\"temperature\">23\u00b0F</td>"));

		pageNotifies(details, "view=%2Fresort");
		// The /resort view is recorded under the /ContentView prefix and shows the share button,
		// while /forecast hides it.
		assertEquals("/ContentView/resort", details.getMetricName());
		assertEquals(View.VISIBLE, details.findViewById(R.id.share).getVisibility());
		pageNotifies(details, "view=%2Fforecast");
		assertEquals(View.INVISIBLE, details.findViewById(R.id.share).getVisibility());
		assertTrue("the second view is recorded", ShadowLog.getLogsForTag("Metrics").stream()
				.anyMatch(l -> l.msg.equals("Recording metric: /ContentView/forecast")));

		// The encoded value decodes to the https address asserted below, which leaves the app as
		// an ACTION_VIEW intent.
		pageNotifies(details, "openexternallink=https%3A%2F%2Fwww.example.com%2FTrailMaps%2FElk-Ridge");
		Intent link = shadowOf(details).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, link.getAction());
		assertEquals("https://www.example.com/TrailMaps/Elk-Ridge", link.getDataString());

		// Share by a mail app: the config's Share text for this resort goes into the mail.
		ResolveInfo mailApp = new ResolveInfo();
		mailApp.activityInfo = new android.content.pm.ActivityInfo();
		mailApp.activityInfo.packageName = "com.example.email";
		mailApp.activityInfo.name = "com.example.email.Compose";
		mailApp.activityInfo.applicationInfo = new android.content.pm.ApplicationInfo();
		mailApp.activityInfo.applicationInfo.packageName = "com.example.email";
		mailApp.nonLocalizedLabel = "Mail";
		// Registering this app for ACTION_SEND with text/plain gives the share list an entry at
		// position 0 for clickOnItem(0) to pick.
		shadowOf(details.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), mailApp);
		details.findViewById(R.id.share).performClick();
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
		Intent mail = shadowOf(details).getNextStartedActivity();
		assertEquals("Snow report: Elk Ridge", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		// The mail text carries the same imperial snow and temperature that the page showed above.
		assertTrue(String.valueOf(mail.getCharSequenceExtra(Intent.EXTRA_TEXT)), mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString()
				.contains("Elk Ridge - Snow fall: 6\" new snow, Temperature: 23\u00b0F"));

		// a key other than back, such as volume, leaves the page open
		details.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
		assertFalse(details.isFinishing());

		// An unload notice starts MainActivity and finishes the details screen.
		pageNotifies(details, "action=unload");
		assertEquals(MainActivity.class.getName(), shadowOf(details).getNextStartedActivity().getComponent().getClassName());
		assertTrue(details.isFinishing());
	}
}
