/*
 * Stores a cache value and saves two articles from one page, then finishes that screen. A new page
 * reads everything back through the same command routes. Replies to hasKey and isSavedItem are the
 * plain texts "true" and "false". getSavedItems answers with a JSON array of items, newest save
 * first, each flagged saved_item.
 */
package com.renravel.commands;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonParser;
import com.renravel.snowreport.AppRun;
import com.renravel.zbi.Page;
import com.renravel.zbi.ShadowPageWebView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** A page keeps values in the cache (CacheCommand) and saves items (SavedItemCommand); a new screen sees both. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPageWebView.class)
public class StorageCommandsTest {

	@After
	public void tearDown() throws Exception {
		AppRun.stopServer();
	}

	@Test
	public void pageCachesValuesAndSavesItems() throws Exception {
		Page.startApp();
		Page page = Page.open();
		page.exec("CacheCommand.save", "{\"key\":\"last-view\",\"value\":\"news list\"}");
		page.exec("SavedItemCommand.saveItem", "{\"requestId\":\"s1\",\"digest\":\"article-2\"}");
		page.exec("SavedItemCommand.saveItem", "{\"requestId\":\"s2\",\"digest\":\"article-1\"}");
		// Closing the first screen before opening the next shows the values outlive the page that
		// stored them.
		page.host.finish();

		Page next = Page.open();
		next.exec("CacheCommand.hasKey", "{\"requestId\":\"has\",\"key\":\"last-view\"}");
		// The reply's payload is the text "true", not a JSON boolean.
		assertEquals("true", Page.payload(next.answer("has", 5000)));
		next.exec("CacheCommand.load", "{\"requestId\":\"load\",\"key\":\"last-view\"}");
		assertEquals("news list", Page.payload(next.answer("load", 5000)));
		// remove carries no requestId, so no reply is awaited; the hasKey that follows shows its
		// effect.
		next.exec("CacheCommand.remove", "{\"key\":\"last-view\"}");
		next.exec("CacheCommand.hasKey", "{\"requestId\":\"gone\",\"key\":\"last-view\"}");
		assertEquals("false", Page.payload(next.answer("gone", 5000)));

		next.exec("SavedItemCommand.getSavedItems", "{\"requestId\":\"all\"}");
		JsonArray saved = JsonParser.parseString(Page.payload(next.answer("all", 5000))).getAsJsonArray();
		assertEquals(2, saved.size());
		// the last saved comes first
		assertEquals(Page.contentItem("article-1").get("title"), saved.get(0).getAsJsonObject().get("title"));
		assertEquals(Page.contentItem("article-2").get("title"), saved.get(1).getAsJsonObject().get("title"));
		// Each returned item is flagged as saved.
		assertTrue(saved.get(0).getAsJsonObject().get("saved_item").getAsBoolean());
		// Removing article-1 must leave article-2 saved.
		next.exec("SavedItemCommand.removeSavedItem", "{\"digest\":\"article-1\"}");
		next.exec("SavedItemCommand.isSavedItem", "{\"requestId\":\"is1\",\"digest\":\"article-1\"}");
		assertEquals("false", Page.payload(next.answer("is1", 5000)));
		next.exec("SavedItemCommand.isSavedItem", "{\"requestId\":\"is2\",\"digest\":\"article-2\"}");
		assertEquals("true", Page.payload(next.answer("is2", 5000)));
	}
}
