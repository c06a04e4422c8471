/*
 * Walks one page through every NativeUICommand route and checks what its PageHost screen does in
 * return. Most routes start a screen, and Robolectric's getNextStartedActivity reads the Intent
 * back: another PageHost with a targetPageParam, a dial intent, a photo viewer or a video player.
 * Others log a metric, change a view, open the "Share this!" dialog or finish the host. The video
 * case inserts a row into the content database first, then follows control from the page to
 * ViewVideoActivity and back to a new PageHost.
 */
package com.renravel.commands;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.view.View;

import com.renravel.corelib.ConfigManager;
import com.renravel.corelib.R;
import com.renravel.corelib.RenravelApplicationBase;
import com.renravel.killerbunny.ViewPhotoActivity;
import com.renravel.killerbunny.ViewVideoActivity;
import com.renravel.snowreport.AppRun;
import com.renravel.zbi.Page;
import com.renravel.zbi.PageHost;
import com.renravel.zbi.ShadowPageWebView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.Map;

/** The app's NativeUICommand routes act on the screen that hosts the page. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPageWebView.class)
public class NativeUiCommandsTest {

	@After
	public void tearDown() throws Exception {
		AppRun.stopServer();
	}

	@Test
	public void pageDrivesItsHostScreen() throws Exception {
		Page.startApp();
		Page page = Page.open();
		PageHost host = page.host;

		// The id and the URL-encoded title (a space becomes %20) go into the new screen's query,
		// which always ends with nativeView=webView.
		page.exec("NativeUICommand.navigateTo", "{\"id\":3,\"title\":\"Storm news\"}");
		Intent next = shadowOf(host).getNextStartedActivity();
		assertEquals(PageHost.class.getName(), next.getComponent().getClassName());
		String target = next.getStringExtra("targetPageParam");
		assertTrue(target, target.contains("id=3") && target.contains("title=Storm%20news") && target.endsWith("&nativeView=webView"));

		// A tel: link becomes an ACTION_DIAL intent carrying the same Uri.
		page.exec("NativeUICommand.openInternalLink", "{\"url\":\"tel:5551234\"}");
		next = shadowOf(host).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, next.getAction());
		assertEquals(Uri.parse("tel:5551234"), next.getData());
		// A relative page link stays inside the app and is passed on unchanged as the next page's
		// parameter.
		page.exec("NativeUICommand.openInternalLink", "{\"url\":\"index.html?view=saved\"}");
		assertEquals("index.html?view=saved", shadowOf(host).getNextStartedActivity().getStringExtra("targetPageParam"));

		page.exec("NativeUICommand.openAppGallery", null);
		next = shadowOf(host).getNextStartedActivity();
		assertEquals(PageHost.class.getName(), next.getComponent().getClassName());
		// The gallery address comes from the GalleryURL entry of the ZGallery map in the app
		// config.
		assertEquals(((Map<?, ?>) ConfigManager.getInstance().configForKey("ZGallery")).get("GalleryURL"), next.getStringExtra("targetPageParam"));

		page.exec("NativeUICommand.showPhoto", "{\"url\":\"http://127.0.0.1:8765/photo.jpg\"}");
		next = shadowOf(host).getNextStartedActivity();
		// Launching the intent shows the photo by loading its URL into the viewer's web view.
		ViewPhotoActivity photo = AppRun.launch(next);
		assertEquals("http://127.0.0.1:8765/photo.jpg", shadowOf((android.webkit.WebView) photo.findViewById(R.id.mainKBWebView)).getLastLoadedUrl());

		// Clears the log so logged() only sees the metrics recorded from here on.
		ShadowLog.clear();
		// The @section@ token is replaced by the host's section name before the metric is
		// recorded.
		page.exec("NativeUICommand.metric", "{\"metric\":\"/web/@section@/news\"}");
		assertTrue(logged("Recording metric: /web/" + host.getSectionName() + "/news"));
		page.exec("NativeUICommand.viewUpdated", "{\"metric\":\"/web/saved\",\"view\":\"saved\"}");
		assertTrue(logged("Recording metric: /web/saved"));
		// viewUpdated records its metric, hides the loading indicator and keeps the update's
		// fields on the host.
		assertEquals(View.GONE, host.findViewById(R.id.mainKBWebViewLoading).getVisibility());
		assertEquals("saved", host.lastViewUpdate.get("view"));

		page.exec("NativeUICommand.share", "{\"digest\":\"article-1\"}");
		assertEquals("Share this!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		// Resetting makes the next getLatestAlertDialog return the second share's dialog rather
		// than the first.
		ShadowAlertDialog.reset();
		// This share gives its texts directly in params instead of naming an article by digest.
		page.exec("NativeUICommand.share", "{\"params\":{\"email_subject\":\"Storm\",\"url\":\"http://127.0.0.1:8765/news/1\"}}");
		assertEquals("Share this!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());

		// a video item plays in ViewVideoActivity, and afterwards its page opens again in the same kind of screen
		try (SQLiteDatabase db = SQLiteDatabase.openDatabase(((RenravelApplicationBase) host.getApplication()).getContentDBPath(), null, SQLiteDatabase.OPEN_READWRITE)) {
			// Item 100 sits under parent 2, and its extra_data names the video URL that the
			// videoPlayer view must play.
			db.execSQL("insert into content_items (id, parent_fk, digest, title, extra_data) values (?, ?, ?, ?, ?)",
					new Object[] {100, 2, "video-1", "Opening day", "{\\\"video\\\":\\\"http://127.0.0.1:8765/opening.mp4\\\"}"});
		}
		Page videoPage = Page.open();
		videoPage.exec("NativeUICommand.navigateTo", "{\"view\":\"videoPlayer\",\"id\":\"100\",\"postViewQuery\":\"id=100&nativeView=webView\"}");
		Intent play = shadowOf(videoPage.host).getNextStartedActivity();
		assertEquals("http://127.0.0.1:8765/opening.mp4", play.getStringExtra(ViewVideoActivity.EXTRA_VIDEO_URL));
		// The page's screen finishes as soon as the video screen is started.
		assertTrue(videoPage.host.isFinishing());
		ViewVideoActivity video = AppRun.launch(play);
		video.finish();
		Intent after = shadowOf(video).getNextStartedActivity();
		assertEquals(PageHost.class.getName(), after.getComponent().getClassName());
		// Once the video closes, the page opens again with the item id and doPostView=true.
		assertEquals("id=100&doPostView=true", after.getStringExtra("targetPageParam"));

		page.exec("NativeUICommand.back", null);
		// back simply finishes the host screen.
		assertTrue(host.isFinishing());
	}

	/**
	 * Scans every captured log entry for an exact message match and returns false when none
	 * matches.
	 */
	private static boolean logged(String msg) {
		for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
			if (msg.equals(item.msg)) {
				return true;
			}
		}
		return false;
	}
}
