/*
 * Exercises the search, getItemByDigest and getItem routes of CloudSearchCommand from the search
 * page. Each test starts the search service and the app. openSearchPage writes a minimal
 * index.html into the external web asset directory, so the activity loads that page instead of the
 * bundled one. The service's request log, read by searchesReceived, shows how many searches
 * actually reached it, which is how caching and query encoding are checked. CloudSearchPagingTest
 * uses the helpers here as well.
 */
package com.renravel.cloudsearch;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.renravel.killerbunny.utilities.WebAssetManager;
import com.renravel.social.StandIns;
import com.renravel.social.WebPage;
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

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/** The search page's CloudSearchCommand routes against the stand-in search service (stubs/cloudsearch). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPageWebView.class)
public class CloudSearchTest {
	/**
	 * The service's request log, a JSON array holding the query string of each search received, in
	 * order.
	 */
	private static final String SEARCHES = "http://127.0.0.1:" + StandIns.CLOUDSEARCH + "/_requests";

	@After
	public void tearDown() throws Exception {
		StandIns.stopAll();
		AppRun.stopServer();
	}

	@Test
	public void searchFindsBothItemsThenAnswersFromTheCache() throws Exception {
		StandIns.start(StandIns.CLOUDSEARCH);
		Page.startApp();
		// before the web assets are downloaded, the search screen shows the app's own home page
		WebPage<SearchWebActivity> bundled = WebPage.open(SearchWebActivity.class, new Intent(RuntimeEnvironment.getApplication(), SearchWebActivity.class));
		// With no index.html in the asset directory yet, the activity loads its data against the
		// bundled asset base URL.
		assertEquals("file:///android_asset/", shadowOf(bundled.webView).getLastLoadDataWithBaseURL().baseUrl);
		WebPage<SearchWebActivity> page = openSearchPage();

		page.exec("CloudSearchCommand.search", "{\"requestId\":\"s1\",\"search_terms\":\"powder\"}");
		// The raw payload is kept so the cached answer can be compared with it exactly.
		String first = page.payload("s1", 20000);
		JsonArray items = JsonParser.parseString(first).getAsJsonArray();
		assertEquals("both items, in the order the service ranked them", List.of("cs-powder-alta", "cs-storm-rockies"), digests(items));
		JsonObject storm = byDigest(items, "cs-storm-rockies");
		// html_fragment equals the file under stubs/cloudsearch/data/overflow, showing the article
		// text was fetched from overflow_url.
		assertEquals("the article comes from the item's overflow_url", overflowHtml(), storm.get("html_fragment").getAsString());
		assertEquals(502, storm.get("app_gen_id").getAsInt());
		assertEquals(1, searchesReceived());

		page.exec("CloudSearchCommand.search", "{\"requestId\":\"s2\",\"search_terms\":\"powder\"}");
		assertEquals(first, page.payload("s2", 20000));
		// Same terms again: the payload is identical and the log still counts one request, so the
		// answer came from the cache.
		assertEquals("the second search comes from the cache", 1, searchesReceived());

		page.exec("CloudSearchCommand.getItemByDigest", "{\"requestId\":\"g1\",\"digest\":\"cs-storm-rockies\"}");
		JsonObject item = JsonParser.parseString(page.payload("g1", 5000)).getAsJsonObject();
		assertEquals("Weekend storm brings powder to the Rockies", item.get("title").getAsString());
		assertEquals(overflowHtml(), item.get("html_fragment").getAsString());
		page.exec("CloudSearchCommand.getItem", "{\"requestId\":\"g2\",\"id\":501}");
		item = JsonParser.parseString(page.payload("g2", 5000)).getAsJsonObject();
		assertEquals("cs-powder-alta", item.get("digest").getAsString());
		assertEquals("Two feet overnight", item.get("subtitle").getAsString());

		page.exec("CloudSearchCommand.search", "{\"requestId\":\"s3\",\"search_terms\":\"Alta powder\"}");
		assertEquals(List.of("cs-powder-alta"), digests(JsonParser.parseString(page.payload("s3", 20000)).getAsJsonArray()));
		// Recent searches come newest first, and the repeated "powder" search is listed once.
		assertArrayEquals(new String[] {"Alta powder", "powder"}, SearchManager.getRecentSearches(page.activity));

		// the terms reach the service encoded once
		page.exec("CloudSearchCommand.search", "{\"requestId\":\"s4\",\"search_terms\":\"Alta's powder\"}");
		page.payload("s4", 20000);
		JsonArray received = JsonParser.parseString(StandIns.get(SEARCHES)).getAsJsonArray();
		String last = received.get(received.size() - 1).getAsString();
		// The apostrophe arrives as %27 and the space as '+'; encoding twice would have turned the
		// % into %25.
		assertTrue(last, last.startsWith("q=Alta%27s+powder&"));
	}

	/** Opens the search screen of the started app on its search page (the web assets downloaded into place). */
	static WebPage<SearchWebActivity> openSearchPage() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		// External storage must read as mounted for the external web asset directory to be used.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File root = WebAssetManager.getExternalWebAssetDir(app);
		root.mkdirs();
		// Writing index.html into that directory makes the activity open the search page instead
		// of the bundled home page.
		Files.write(new File(root, "index.html").toPath(),
				"<html><head><title>Search</title></head><body><input id=\"q\"></body></html>\n".getBytes(StandardCharsets.UTF_8));
		return WebPage.open(SearchWebActivity.class, new Intent(app, SearchWebActivity.class));
	}

	static int searchesReceived() throws Exception {
		return JsonParser.parseString(StandIns.get(SEARCHES)).getAsJsonArray().size();
	}

	private static String overflowHtml() throws Exception {
		// Expected article text read from the service's data files, relative to the working
		// directory.
		return new String(Files.readAllBytes(Paths.get("stubs/cloudsearch/data/overflow/cs-storm-rockies.html")), StandardCharsets.UTF_8);
	}

	/**
	 * Collects each item's digest in array order.
	 */
	static List<String> digests(JsonArray items) {
		List<String> out = new ArrayList<>();
		for (JsonElement e : items) {
			out.add(e.getAsJsonObject().get("digest").getAsString());
		}
		return out;
	}

	private static JsonObject byDigest(JsonArray items, String digest) {
		for (JsonElement e : items) {
			if (digest.equals(e.getAsJsonObject().get("digest").getAsString())) {
				return e.getAsJsonObject();
			}
		}
		// Reached only when no item carries the digest; the message names it.
		throw new AssertionError("no item " + digest);
	}
}
