/*
 * Checks MediaCache against a local test server started through AppRun. The first requests
 * download a picture and a text. With the server stopped, the same requests must still be
 * answered, first from memory and, after onLowMemory, from the cached files. The image and text
 * helpers turn the listener callbacks into a string result by polling with AppRun.waitFor for up
 * to 10 seconds.
 */
package com.renravel.caching;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;

import com.renravel.snowreport.AppRun;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.URL;

/** The media cache: a picture or a text is fetched once, then served from memory, then from its cached file. */
@RunWith(RobolectricTestRunner.class)
public class MediaCacheTest {
	static final String SERVER = "http://127.0.0.1:" + AppRun.SERVER_PORT;

	@After
	public void tearDown() throws Exception {
		// Runs after each test, including one that fails while the server is still up.
		AppRun.stopServer();
	}

	/** Asks for a picture; returns its size as "WxH", "failed", or null when no answer came. */
	static String image(String url) throws Exception {
		// A one-element array lets the anonymous listener write a result that the waiting thread
		// then reads, because captured locals must be effectively final.
		final String[] result = new String[1];
		MediaCache.getInstance().asyncImageForURL(new URL(url), new ImageListener() {
			@Override
			public void onImageLoadSuccess(Object context, Bitmap bmp) {
				result[0] = bmp.getWidth() + "x" + bmp.getHeight();
			}

			@Override
			public void onImageLoadFail(Object context) {
				result[0] = "failed";
			}

			@Override
			public void onImageLoadProgress(Object context, float progress) {
			}
		}, null);
		// On a timeout result[0] stays null, so the caller's assertEquals fails and shows null
		// rather than hanging.
		AppRun.waitFor(() -> result[0] != null, 10000);
		return result[0];
	}

	/** Asks for a text; returns it, "failed", or null when no answer came. */
	static String text(String url) throws Exception {
		final String[] result = new String[1];
		MediaCache.getInstance().asyncTextfileForURL(new URL(url), new TextfileListener() {
			@Override
			public void onTextLoadSuccess(String text, String absolutePath) {
				result[0] = text;
			}

			@Override
			public void onTextLoadProgress(float progress) {
			}

			@Override
			public void onTextLoadFail() {
				result[0] = "failed";
			}
		});
		AppRun.waitFor(() -> result[0] != null, 10000);
		return result[0];
	}

	@Test
	public void fetchesOnceThenServesFromTheCache() throws Exception {
		AppRun.startServer();
		assertEquals("8x8", image(SERVER + "/images/snowflake.png"));
		assertEquals("ok", text(SERVER + "/ping"));
		assertEquals("a missing picture fails", "failed", image(SERVER + "/images/missing.png"));

		AppRun.stopServer();
		assertEquals("from memory", "8x8", image(SERVER + "/images/snowflake.png"));
		// With the server already stopped, this overload with a trailing false is expected to
		// return null for a text that was fetched earlier.
		assertNull("answered from the cache, no download", MediaCache.getInstance().asyncTextfileForURL(new URL(SERVER + "/ping"), new TextfileListener() {
			@Override
			public void onTextLoadSuccess(String text, String absolutePath) {
			}

			@Override
			public void onTextLoadProgress(float progress) {
			}

			@Override
			public void onTextLoadFail() {
			}
		}, false));
		// Drops what the cache holds in memory, so the next two requests can only be answered from
		// files written during the first fetches.
		MediaCache.getInstance().onLowMemory();
		assertEquals("from the cached file", "8x8", image(SERVER + "/images/snowflake.png"));
		assertEquals("from the cached file", "ok", text(SERVER + "/ping"));
		// The query string makes this a different URL that was never fetched, so with no server it
		// has to fail.
		assertEquals("not cached and no server", "failed", text(SERVER + "/ping?again"));
	}
}
