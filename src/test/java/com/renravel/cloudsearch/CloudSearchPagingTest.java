/*
 * Starts the search service and the app, opens the search page through
 * CloudSearchTest.openSearchPage, and sends CloudSearchCommand.search calls. Each call is tagged
 * with a requestId, and page.payload waits for the answer to that id. The test checks paging with
 * a start offset, that only the newer of two versions of an article comes back, and that with the
 * service stopped the page still receives an empty array. searchesReceived counts the requests the
 * service logged.
 */
package com.renravel.cloudsearch;

import static com.renravel.cloudsearch.CloudSearchTest.digests;
import static com.renravel.cloudsearch.CloudSearchTest.openSearchPage;
import static com.renravel.cloudsearch.CloudSearchTest.searchesReceived;
import static org.junit.Assert.assertEquals;

import com.google.gson.JsonParser;
import com.renravel.snowreport.AppRun;
import com.renravel.social.StandIns;
import com.renravel.social.WebPage;
import com.renravel.zbi.Page;
import com.renravel.zbi.ShadowPageWebView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

/** What a search rests on: later pages are fetched, an article's versions show once, a search without the service. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPageWebView.class)
public class CloudSearchPagingTest {

	/**
	 * Stops the services and the app server after each test, even a failed one, so the next test
	 * starts its own.
	 */
	@After
	public void tearDown() throws Exception {
		StandIns.stopAll();
		AppRun.stopServer();
	}

	@Test
	public void pagingDuplicateTitlesAndAnUnreachableService() throws Exception {
		StandIns.start(StandIns.CLOUDSEARCH);
		Page.startApp();
		WebPage<SearchWebActivity> page = openSearchPage();

		page.exec("CloudSearchCommand.search", "{\"requestId\":\"p1\",\"search_terms\":\"powder\"}");
		assertEquals(2, JsonParser.parseString(page.payload("p1", 20000)).getAsJsonArray().size());
		// A different start makes a new request rather than a cache hit, so the service log now
		// counts two.
		page.exec("CloudSearchCommand.search", "{\"requestId\":\"p2\",\"search_terms\":\"powder\",\"start\":1}");
		assertEquals("page two is the second hit", List.of("cs-storm-rockies"), digests(JsonParser.parseString(page.payload("p2", 20000)).getAsJsonArray()));
		assertEquals(2, searchesReceived());

		// two versions of one article: the newer one is shown
		page.exec("CloudSearchCommand.search", "{\"requestId\":\"t1\",\"search_terms\":\"tickets\"}");
		assertEquals(List.of("cs-tickets-2023-final"), digests(JsonParser.parseString(page.payload("t1", 20000)).getAsJsonArray()));

		// With the service stopped, the search must still answer with an empty JSON array; the
		// wait is longer, 30 s.
		StandIns.stopAll();
		page.exec("CloudSearchCommand.search", "{\"requestId\":\"n1\",\"search_terms\":\"avalanche\"}");
		assertEquals("no service: the page gets an empty list", "[]", page.payload("n1", 30000));
	}

}
