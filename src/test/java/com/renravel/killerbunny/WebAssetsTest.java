/*
 * Runs the app's web screens against the local content server and checks the whole web-asset
 * cycle: the zip is fetched, unpacked into the external asset directory and its temporary files
 * removed, and the next screen loads the installed home page from there. After that, the test
 * reads the download task's log messages to follow later checks. An unchanged zip is skipped, a
 * zip made to look stale whose download cannot be written fails, and the following check fetches
 * and installs it.
 */
package com.renravel.killerbunny;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

import com.renravel.killerbunny.utilities.WebAssetManager;
import com.renravel.snowreport.AppRun;
import com.renravel.zbi.Page;
import com.renravel.zbi.ShadowPageWebView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * A web screen downloads the web assets zip from the content server, checks it against its manifest and
 * installs it; the next web screen shows the installed home page, and an unchanged zip is not fetched again.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPageWebView.class)
public class WebAssetsTest {

	@After
	public void tearDown() throws Exception {
		AppRun.stopServer();
	}

	@Test
	public void webAssetsAreInstalledAndShown() throws Exception {
		// The assets go to external storage, so its shadowed state is set to mounted before the
		// app starts.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Application app = RuntimeEnvironment.getApplication();
		Page.startApp();
		Page.open();
		assertTrue("the web assets get installed", AppRun.waitFor(() -> WebAssetManager.isExternalWebAssetDirReady(app), 30000));

		File webRoot = WebAssetManager.getExternalWebAssetDir(app);
		// Byte-for-byte comparison, via UTF-8 text, of the installed app.js and the copy in the
		// server's data directory, which shows the zip was unpacked in place.
		assertEquals(new String(Files.readAllBytes(new File("stubs/content-server/data/webassets/webclient/app.js").toPath()), StandardCharsets.UTF_8),
				new String(Files.readAllBytes(new File(webRoot, "app.js").toPath()), StandardCharsets.UTF_8));
		assertTrue("the temporary files are gone", AppRun.waitFor(() -> !new File(WebAssetManager.getExternalWebAssetTargetDir(app), "temp").exists(), 5000));

		// The log is cleared before each open, so logged() sees only what that open wrote.
		ShadowLog.clear();
		Page next = Page.open();
		ShadowWebView.LoadDataWithBaseURL shown = shadowOf(next.webView).getLastLoadDataWithBaseURL();
		// The base URL is the install directory with a trailing slash, so a relative src such as
		// "app.js" resolves inside it.
		assertEquals("file://" + webRoot.getAbsolutePath() + "/", shown.baseUrl);
		assertTrue(shown.data, shown.data.contains("<script src=\"app.js\"></script>"));
		assertTrue("the page gets its sizes as meta tags", shown.data.contains("<meta name=\"w\" content=\"" + next.webView.getWidth() + "\"/>"));
		assertTrue("an unchanged zip is not downloaded again", AppRun.waitFor(() -> logged("WebAssetDownloadTask", "Url was not stale"), 10000));

		// A newer zip whose download fails is still fetched at the next check.
		assertTrue(AppRun.waitFor(() -> logged("WebAssetDownloadTask", NOT_INSTALLED), 10000));
		// This preferences file holds the stored header of each downloaded URL. Writing a
		// different value under its first key makes the next check treat the zip as changed.
		SharedPreferences seen = app.getSharedPreferences("com.renravel.killerbunny.web_asset_headers", Context.MODE_PRIVATE);
		seen.edit().putString(seen.getAll().keySet().iterator().next(), "\"an older zip\"").commit();
		// A directory at the zip's cache path means the download cannot be written there, and the
		// task logs "Zip file was null" followed by NOT_INSTALLED.
		assertTrue("the download cannot be written", new File(app.getCacheDir(), "WebClientAssets.zip").mkdirs());
		ShadowLog.clear();
		Page.open();
		assertTrue(AppRun.waitFor(() -> logged("WebAssetDownloadTask", NOT_INSTALLED), 10000));
		assertTrue(logged("WebAssetDownloadTask", "Zip file was null"));
		ShadowLog.clear();
		// Nothing is reset here, yet the test expects this open to download and extract the
		// archive, because the failed attempt left the zip still counted as changed.
		Page.open();
		assertTrue(AppRun.waitFor(() -> logged("WebAssetDownloadTask", "Successfully downloaded and extracted archive"), 30000));
	}

	private static final String NOT_INSTALLED = "Problem downloading and extracting the archive; check logs";

	/**
	 * Scans every entry logged under the tag and needs an exact match of the message, not a
	 * substring. An empty log returns false.
	 */
	private static boolean logged(String tag, String msg) {
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
			if (msg.equals(item.msg)) {
				return true;
			}
		}
		return false;
	}
}
