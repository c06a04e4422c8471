/*
 * Checks that AdMediaCache downloads ad images and texts once and reuses copies younger than 7
 * days. serve starts a local HTTP server that counts hits per path, cachedEarlier plants files in
 * the cache folder with a chosen age, and Results records each listener callback in order. The
 * test asks for an image twice, a fresh and a stale text, the stale text again and a missing
 * image, then compares callbacks and hit counts.
 */
package com.renravel.corelib.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.renravel.corelib.ads.interfaces.AdImageListener;
import com.renravel.corelib.ads.interfaces.AdTextfileListener;
import com.renravel.snowreport.AppRun;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

/** AdMediaCache keeps ad images and texts in memory and on disk, and reuses them for 7 days. */
@RunWith(RobolectricTestRunner.class)
public class AdMediaCacheTest {

	/**
	 * Null until serve runs; tearDown stops it only when it was started.
	 */
	private HttpServer server;
	/**
	 * Hits per URL path; concurrent because the server's handler thread and the test thread both
	 * use it.
	 */
	private final Map<String, AtomicInteger> hits = new ConcurrentHashMap<>();

	@After
	public void tearDown() {
		if (server != null) {
			server.stop(0);
		}
	}

	/** A local HTTP server for the ad media: /ad.png (a 4x4 PNG), /*.txt (its name), anything else 404. */
	private String serve() throws Exception {
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// An empty ARGB image is enough: only the decoded size, 4x4, is checked.
		ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_ARGB), "png", png);
		// Port 0 lets the system pick a free port; the returned base URL reads back the one
		// chosen.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			// Counted before the response is sent, so 404 requests count too.
			hits.computeIfAbsent(path, p -> new AtomicInteger()).incrementAndGet();
			byte[] body = path.equals("/ad.png") ? png.toByteArray()
					: path.endsWith(".txt") ? ("served " + path).getBytes(StandardCharsets.UTF_8) : null;
			// A length of -1 sends no body for the 404; otherwise the exact byte count is sent.
			exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
			if (body != null) {
				try (OutputStream out = exchange.getResponseBody()) {
					out.write(body);
				}
			}
			exchange.close();
		});
		server.start();
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	private int hits(String path) {
		AtomicInteger n = hits.get(path);
		// A path never requested has no counter and counts as 0.
		return n == null ? 0 : n.get();
	}

	/** Leaves a cached copy of the URL's text in the cache's folder, last written the given time ago. */
	private static void cachedEarlier(URL url, String text, long ageMs) throws Exception {
		// The reuse checks hold only if this folder and the URL's hashCode as file name match
		// where the cache reads.
		File dir = new File(RuntimeEnvironment.getApplication().getCacheDir(), "com.renravel.corelib.bannerads");
		dir.mkdirs();
		File file = new File(dir, String.valueOf(url.hashCode()));
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(text.getBytes(StandardCharsets.UTF_8));
		}
		// Backdates the file: 12 hours for fresh.txt, inside 7 days, and 8 days for old.txt,
		// outside them.
		file.setLastModified(System.currentTimeMillis() - ageMs);
	}

	/**
	 * One listener for both media kinds; got keeps callbacks in arrival order, images as width x
	 * height.
	 */
	private static final class Results implements AdImageListener, AdTextfileListener {
		final List<String> got = new ArrayList<>();

		@Override
		public void onImageLoadSuccess(Bitmap bmp) {
			got.add(bmp.getWidth() + "x" + bmp.getHeight());
		}

		@Override
		public void onImageLoadFail() {
			got.add("image failed");
		}

		@Override
		public void onTextLoadSuccess(String contents) {
			got.add(contents);
		}

		@Override
		public void onTextLoadFail() {
			got.add("text failed");
		}
	}

	@Test
	public void adImagesAndTextsAreDownloadedOnceAndReusedWithinTheirLifetime() throws Exception {
		String base = serve();
		long hour = 3600 * 1000L;
		cachedEarlier(new URL(base + "/fresh.txt"), "kept from this morning", 12 * hour);
		cachedEarlier(new URL(base + "/old.txt"), "eight days old", 8 * 24 * hour);

		AdMediaCache cache = AdMediaCache.getInstance();
		Results r = new Results();
		cache.asyncImageForURL(new URL(base + "/ad.png"), r);
		// Waits for the first image so the second request finds it cached instead of racing the
		// download.
		assertTrue(AppRun.waitFor(() -> r.got.size() == 1, 5000));
		cache.asyncImageForURL(new URL(base + "/ad.png"), r);
		cache.asyncTextfileForURL(new URL(base + "/fresh.txt"), r);
		cache.asyncTextfileForURL(new URL(base + "/old.txt"), r);
		assertTrue(AppRun.waitFor(() -> r.got.size() == 4, 5000));
		// Asked again after the new download, so old.txt must come from that copy and its hit
		// count stay at 1.
		cache.asyncTextfileForURL(new URL(base + "/old.txt"), r);
		// gone.png gets a 404 and must report image failed.
		cache.asyncImageForURL(new URL(base + "/gone.png"), r);
		assertTrue(AppRun.waitFor(() -> r.got.size() == 6, 5000));

		assertEquals("[4x4, 4x4, kept from this morning, served /old.txt, served /old.txt, image failed]", r.got.toString());
		assertEquals("the image is downloaded once", 1, hits("/ad.png"));
		assertEquals("a copy within its 7 days is reused", 0, hits("/fresh.txt"));
		assertEquals("an older one is downloaded again, once", 1, hits("/old.txt"));
	}
}
