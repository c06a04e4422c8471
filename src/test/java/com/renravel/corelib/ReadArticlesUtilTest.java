/*
 * Marks an article read through one ReadArticlesUtil and reads the mark back through a second
 * instance, which shows the mark is stored outside the object. A read item's title view gets a
 * normal typeface and its arrow image is hidden. Marking it unread restores bold and shows the
 * arrow. purgeTable clears the stored marks.
 */
package com.renravel.corelib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Typeface;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.renravel.woven.ContentItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Read marks of articles: a read article's row shows a normal title and no arrow, and the mark is kept. */
@RunWith(RobolectricTestRunner.class)
public class ReadArticlesUtilTest {

	/**
	 * Only the primary key and digest are set; these are all the read marks are tested with.
	 */
	static ContentItem article(int pk, String digest) {
		ContentItem item = new ContentItem();
		item.setPk(pk);
		item.setDigest(digest);
		return item;
	}

	@Test
	public void readMarksAreKeptAndShown() {
		Application app = RuntimeEnvironment.getApplication();
		ContentItem first = article(3, "article-1");
		ContentItem second = article(4, "article-2");
		new ReadArticlesUtil(app).markItemRead(first);

		// A fresh instance must still see the mark, so it is not held in the first object.
		ReadArticlesUtil later = new ReadArticlesUtil(app); // e.g. the next time the list shows
		assertTrue(later.isItemRead(first));
		assertFalse(later.isItemRead(second));
		TextView title = new TextView(app);
		ImageView arrow = new ImageView(app);
		later.updateTextViewForReadItem(first, title);
		later.updateImageViewForReadItem(first, arrow);
		// A title view with no typeface set counts as normal.
		assertEquals(Typeface.NORMAL, title.getTypeface() == null ? Typeface.NORMAL : title.getTypeface().getStyle());
		assertEquals(View.INVISIBLE, arrow.getVisibility());

		later.markItemUnread(first);
		later.updateTextViewForReadItem(first, title);
		later.updateImageViewForReadItem(first, arrow);
		// Unread restores the bold title and shows the arrow again.
		assertEquals(Typeface.BOLD, title.getTypeface().getStyle());
		assertEquals(View.VISIBLE, arrow.getVisibility());

		later.markItemRead(second);
		// purgeTable drops all stored marks, including the one just made.
		later.purgeTable();
		assertFalse(later.isItemRead(second));
	}
}
