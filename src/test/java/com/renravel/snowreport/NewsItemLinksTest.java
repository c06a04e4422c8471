/*
 * Checks how an article screen handles links. An article with a jump_url loads that address, a
 * video link starts the video screen, and other links open nothing while offline and show a
 * connection dialog. The test edits the downloaded content database before the News tab is opened,
 * so the tab reads the changed row. Link taps are simulated by calling the WebViewClient's
 * shouldOverrideUrlLoading directly.
 */
package com.renravel.snowreport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.webkit.WebView;

import com.renravel.snowreport.tabs.NewsTab;
import com.renravel.zbi.activities.VideoActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Links in an article: a jump_url article opens its address, video links play, other links need the network. */
@RunWith(RobolectricTestRunner.class)
public class NewsItemLinksTest {

	@After
	public void tearDown() throws Exception {
		AppRun.stopServer();
	}

	@Test
	public void opensJumpUrlsAndVideosAndNeedsTheNetworkForLinks() throws Exception {
		MainActivity main = NewsTabTest.startMain();
		SnowReportApplication app = (SnowReportApplication) RuntimeEnvironment.getApplication();
		// Try-with-resources closes the database before the tab opens, so the update is written
		// and the app's own reads see it.
		try (SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getContentDBPath(), null, SQLiteDatabase.OPEN_READWRITE)) {
			// The address is bound as an argument; article id 8 is the one titled "New lift at
			// Wasatch Peak" opened below.
			db.execSQL("update content_item_details set jump_url = ? where id = 8", new Object[] {"http://127.0.0.1:8765/showcase/"});
		}
		NewsTab tab = NewsTabTest.openNewsTab(main);

		NewsItemDetailActivity jump = AppRun.launch(NewsTabTest.tap(tab, "New lift at Wasatch Peak"));
		// With a jump_url set, the view loads that address as a URL rather than the article's
		// formatted page.
		assertEquals("http://127.0.0.1:8765/showcase/", shadowOf((WebView) jump.findViewById(R.id.detailView)).getLastLoadedUrl());

		NewsItemDetailActivity detail = AppRun.launch(NewsTabTest.tap(tab, "Early storm opens the season"));
		WebView page = detail.findViewById(R.id.detailView);
		shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "http://127.0.0.1:8765/clips/powder.mp4");
		Intent video = shadowOf(detail).getNextStartedActivity();
		assertNotNull("a video link plays in the video screen", video);
		assertEquals(VideoActivity.class.getName(), video.getComponent().getClassName());
		// The URL handed to the video screen has "?fd=http" added to the tapped address.
		assertEquals("http://127.0.0.1:8765/clips/powder.mp4?fd=http", video.getStringExtra(VideoActivity.EXTRA_VIDEO_URL));

		ConnectivityManager cm = (ConnectivityManager) detail.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network is what the app reads as offline.
		shadowOf(cm).setActiveNetworkInfo(null);
		shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "http://127.0.0.1:8765/showcase/");
		assertNull("offline, a link opens nothing", shadowOf(detail).getNextStartedActivity());
		// The dialog is a fragment tagged "DIALOG" that appears shortly after the tap, so its
		// presence is waited for.
		AppRun.waitFor(() -> detail.getSupportFragmentManager().findFragmentByTag("DIALOG") != null, 1000);
		assertNotNull("offline, a link shows the connection dialog", detail.getSupportFragmentManager().findFragmentByTag("DIALOG"));
	}
}
