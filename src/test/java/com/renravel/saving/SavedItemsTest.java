/*
 * Runs the saved-articles store on a started main screen. It saves content item 4, lists and
 * formats it, reads it back through a newly made helper on the saved-items database, and deletes
 * it. SavedItemsDAO's list and isItemSaved must agree after each step.
 */
package com.renravel.saving;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.webkit.WebView;

import com.renravel.database.ContentItemDAO;
import com.renravel.snowreport.AppRun;
import com.renravel.snowreport.MainActivity;
import com.renravel.snowreport.NewsTabTest;
import com.renravel.snowreport.SnowReportApplication;
import com.renravel.woven.BasicArticleFormatter;
import com.renravel.woven.ContentItem;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Date;

/** Saved articles: saved from the content database into saved_items.db, listed, shown, removed. */
@RunWith(RobolectricTestRunner.class)
public class SavedItemsTest {

	@After
	public void tearDown() throws Exception {
		AppRun.stopServer();
	}

	@Test
	public void savesListsShowsAndRemovesAnArticle() throws Exception {
		MainActivity main = NewsTabTest.startMain();
		SnowReportApplication app = (SnowReportApplication) RuntimeEnvironment.getApplication();
		ContentItem article = ContentItemDAO.getInstance().findByPk(4, app.getDatabaseManager());
		SavedItemsDAO saved = SavedItemsDAO.getInstance();
		assertFalse(saved.isItemSaved(article));

		// The one-argument saveItem stores the article directly. The test expects no chooser
		// dialog in the way here.
		saved.saveItem(article);
		assertTrue(saved.isItemSaved(article));
		ContentItem kept = saved.getSavedItems().get(0);
		assertEquals(1, saved.getSavedItems().size());
		assertEquals("Holiday weekend snow outlook", kept.getTitle());

		WebView view = new WebView(main);
		new SavedItemFormatter(app.getDatabaseManager()).formatView(view, kept);
		String page = shadowOf(view).getLastLoadDataWithBaseURL().data;
		// The publish time is in seconds. 1700400000 * 1000L gives milliseconds as a long; done in
		// int, it would overflow.
		assertTrue(page.contains("<h1>Holiday weekend snow outlook</h1><p class=\"date\">"
				+ BasicArticleFormatter.FORMAT.format(new Date(1700400000 * 1000L)) + "</p>"));

		// saved_items.db is a file of its own: a new helper (as after a restart) reads the same row.
		SavedItemSQLiteOpenHelper reopened = new SavedItemSQLiteOpenHelper(app);
		reopened.openConnection();
		// try-with-resources closes the cursor, and finally closes the connection even when an
		// assertion fails.
		try (Cursor c = reopened.query("select title from content_items")) {
			assertTrue(c.moveToFirst());
			assertEquals("Holiday weekend snow outlook", c.getString(0));
		} finally {
			reopened.closeConnection();
		}

		saved.deleteItem(kept);
		assertFalse(saved.isItemSaved(article));
		assertTrue(saved.getSavedItems().isEmpty());
	}
}
