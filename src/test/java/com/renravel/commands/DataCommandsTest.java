/*
 * Starts the app, opens one page, and drives four command routes through page.exec. Each JSON
 * argument carries a requestId, and page.answer waits for the reply tagged with that id.
 * Page.payload takes the reply's body, which Gson parses into an object, an array or plain text.
 * The asserts compare that body with the stored items as Page.contentItem reports them, or with
 * the app's own date format. tearDown stops the AppRun server after each test.
 */
package com.renravel.commands;

import static org.junit.Assert.assertEquals;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.renravel.killerbunny.KillerBunny;
import com.renravel.snowreport.AppRun;
import com.renravel.zbi.Page;
import com.renravel.zbi.ShadowPageWebView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Date;

/** A page reads the downloaded content database through DataCommand, and formats a date through FormatCommand. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPageWebView.class)
public class DataCommandsTest {

	@After
	public void tearDown() throws Exception {
		// Runs after a failing test as well, so a server left running never carries into the next
		// test.
		AppRun.stopServer();
	}

	@Test
	public void pageReadsItemsAndFormatsDates() throws Exception {
		Page.startApp();
		Page page = Page.open();

		page.exec("DataCommand.getRootItem", "{\"requestId\":\"root\"}");
		// Waits up to 5000 ms for the reply tagged "root"; its body is a JSON object whose
		// children array lists the sections, News first.
		JsonObject root = JsonParser.parseString(Page.payload(page.answer("root", 5000))).getAsJsonObject();
		assertEquals("Snow Report", root.get("title").getAsString());
		assertEquals("News", root.getAsJsonArray("children").get(0).getAsJsonObject().get("title").getAsString());

		// the tag is matched with SQL LIKE, as the page passes it
		page.exec("DataCommand.getItemsByTag", "{\"requestId\":\"tag\",\"tag\":\"%|news|%\",\"sort_field\":\"digest\",\"sort_order\":\"DESC\"}");
		JsonArray news = JsonParser.parseString(Page.payload(page.answer("tag", 5000))).getAsJsonArray();
		// The three items tagged news come back sorted by digest, descending, so article-3 is
		// first and article-1 last.
		assertEquals(3, news.size());
		assertEquals(Page.contentItem("article-3").get("title"), news.get(0).getAsJsonObject().get("title"));

		page.exec("DataCommand.getItemByDigest", "{\"requestId\":\"digest\",\"digest\":\"article-1\",\"verbose\":true}");
		JsonObject item = JsonParser.parseString(Page.payload(page.answer("digest", 5000))).getAsJsonObject();
		assertEquals(Page.contentItem("article-1").get("title"), item.get("title"));
		// With verbose set, the reply also carries detail_fk, which must equal the stored item's.
		assertEquals(Page.contentItem("article-1").get("detail_fk").getAsInt(), item.get("detail_fk").getAsInt());

		page.exec("FormatCommand.formatDate", "{\"requestId\":\"date\",\"time\":1700000000}");
		// time is in seconds, so 1700000000 becomes new Date(1700000000000L) in milliseconds;
		// formatting the expected value with the app's own output format keeps the check
		// independent of locale and zone.
		assertEquals(KillerBunny.getDateFormatOutput().format(new Date(1700000000000L)), Page.payload(page.answer("date", 5000)));
	}
}
