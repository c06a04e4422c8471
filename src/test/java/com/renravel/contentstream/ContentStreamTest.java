/*
 * Runs the application's incremental content update against the local content server and checks
 * what reaches the database and the news list. postArticle adds a news article over HTTP. update
 * runs updateCoreDatabase and blocks until its listener reports completion or failure. excerptOf
 * and newsCount read the stored result back through ContentItemDAO. The first test covers a run
 * with nothing new, a run after a new article, and a run with the server stopped. The second
 * checks the text form of ContentStreamQuery when it has several parents.
 */
package com.renravel.contentstream;

import static org.junit.Assert.assertEquals;

import com.renravel.database.ContentDatabaseManager;
import com.renravel.database.ContentItemDAO;
import com.renravel.database.DatabaseUpdateListener;
import com.renravel.snowreport.AppRun;
import com.renravel.snowreport.MainActivity;
import com.renravel.snowreport.NewsItemDetailActivity;
import com.renravel.snowreport.NewsTabTest;
import com.renravel.snowreport.SnowReportApplication;
import com.renravel.snowreport.tabs.NewsTab;
import com.renravel.woven.ContentItem;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Incremental content update: the application asks the content stream (the stand-in server's
 * ServiceURL/p/<parents>/s/<since>) for news newer than the newest listed article and stores what comes back.
 */
@RunWith(RobolectricTestRunner.class)
public class ContentStreamTest {

	@After
	public void tearDown() throws Exception {
		AppRun.stopServer();
	}

	/** Adds an article on the stand-in content server. */
	static void postArticle(String json) throws Exception {
		// The article is POSTed to /news on the same server the app reads from; 201 means the
		// server created it.
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + AppRun.SERVER_PORT + "/news").openConnection();
		c.setRequestMethod("POST");
		c.setDoOutput(true);
		try (OutputStream out = c.getOutputStream()) {
			out.write(json.getBytes(StandardCharsets.UTF_8));
		}
		assertEquals(201, c.getResponseCode());
	}

	/** Runs the application's incremental update and returns whether it reported completion (null: no answer). */
	static Boolean update() throws Exception {
		// A one-element array lets the anonymous listener set the outcome; it stays null until a
		// callback fires.
		final Boolean[] result = new Boolean[1];
		SnowReportApplication app = (SnowReportApplication) RuntimeEnvironment.getApplication();
		app.updateCoreDatabase(false, true, new DatabaseUpdateListener() {
			@Override
			public void onStartUpdate() {
			}

			@Override
			public void onUpdateProgress(float progress) {
			}

			@Override
			public void onUpdateComplete(ContentDatabaseManager db) {
				result[0] = true;
			}

			@Override
			public void onUpdateFail(Exception e) {
				result[0] = false;
			}
		});
		// Polls for up to 15000 ms; if neither callback fires in that time, the null result is
		// returned.
		AppRun.waitFor(() -> result[0] != null, 15000);
		return result[0];
	}

	static String excerptOf(int itemId) {
		SnowReportApplication app = (SnowReportApplication) RuntimeEnvironment.getApplication();
		ContentItem item = ContentItemDAO.getInstance().findByPk(itemId, app.getDatabaseManager());
		// The excerpt is kept in the item's detail record, looked up from the item found by its
		// primary key.
		return ContentItemDAO.getInstance().findDetail(item, app.getDatabaseManager()).excerpt;
	}

	static int newsCount() {
		SnowReportApplication app = (SnowReportApplication) RuntimeEnvironment.getApplication();
		ContentItem news = ContentItemDAO.getInstance().findByAppUniqueId("news", app.getDatabaseManager());
		// Counts the children of the item whose app unique id is "news".
		return ContentItemDAO.getInstance().findChildren(news, app.getDatabaseManager()).size();
	}

	/** One app start (the app's singletons keep the first start's folders): nothing new, an added article, no server. */
	@Test
	public void updatesWithArticlesAddedOnTheServer() throws Exception {
		MainActivity main = NewsTabTest.startMain();
		assertEquals("nothing new (404) still completes", Boolean.TRUE, update());
		assertEquals(3, newsCount());

		postArticle("{\"title\": \"Powder day at Elk Ridge\", \"pub_date\": 1701000000,"
				+ " \"excerpt\": \"Two feet overnight.\", \"html_fragment\": \"<h1>Powder day</h1><p>Two feet overnight.</p>\"}");
		assertEquals(Boolean.TRUE, update());
		NewsTab tab = NewsTabTest.openNewsTab(main);
		// The list puts the newest pub_date first, so the added article (1701000000) heads the
		// three seeded ones.
		assertEquals(Arrays.asList("Powder day at Elk Ridge / " + NewsTabTest.day(1701000000),
				"Early storm opens the season / " + NewsTabTest.day(1700600000),
				"Holiday weekend snow outlook / " + NewsTabTest.day(1700400000),
				"New lift at Wasatch Peak / " + NewsTabTest.day(1700200000)), NewsTabTest.rows(NewsTabTest.list(tab)));
		assertEquals("a tap opens its own article (inline ad rows count in the list positions)", 3,
				NewsTabTest.tap(tab, "New lift at Wasatch Peak").getIntExtra(NewsItemDetailActivity.EXTRA_ARTICLE_ID, 0));
		// The added article is stored as item 6, the next id after the seeded ones, with the
		// excerpt it was posted with.
		assertEquals("Two feet overnight.", excerptOf(6));
		assertEquals("the other articles keep their text", "An early storm dropped up to a foot of snow across the Rockies.", excerptOf(5));

		AppRun.stopServer();
		assertEquals("without the server the update fails", Boolean.FALSE, update());
		// The failed run leaves the four stored articles in place.
		assertEquals(4, newsCount());
	}

	/** Items under several parents: each parent's bound is that parent's own item's, whatever the ids' order. */
	@Test
	public void eachParentGetsItsOwnBound() {
		// Each bound pairs with the parent added just before it, so parent 7 takes 120 and parent
		// 3 takes 500; the output keeps the order the ids were added: p/7,3/s/120,500.
		assertEquals("p/7,3/s/120,500", new ContentStreamQuery().addParentId(7).addSinceId(120).addParentId(3).addSinceId(500).toString());
		// Maximum bounds print under m instead of s, with the same pairing: p/3,7/m/499,119.
		assertEquals("p/3,7/m/499,119", new ContentStreamQuery().addParentId(3).addMaximumId(499).addParentId(7).addMaximumId(119).toString());
	}
}
