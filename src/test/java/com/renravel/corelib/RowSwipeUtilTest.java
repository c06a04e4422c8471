/*
 * Builds the view tree of a swipeable news row by hand and attaches RowSwipeUtil's touch listener
 * to it. Synthetic touches then tell a tap from a swipe. A tap reports press, release and an item
 * click into the heard list. A left swipe flips to the buttons page, where save and share act on a
 * real news item from the loaded content database. The save button's icon shows whether the item
 * is saved.
 */
package com.renravel.corelib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.renravel.database.ContentItemDAO;
import com.renravel.database.DatabaseManager;
import com.renravel.saving.SavedItemsDAO;
import com.renravel.snowreport.AppRun;
import com.renravel.snowreport.LoadingScreenActivity;
import com.renravel.woven.ContentItem;
import com.renravel.woven.ContentItemDetail;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** A news row that swipes aside to show its open, share and save buttons; a tap opens the article. */
@RunWith(RobolectricTestRunner.class)
public class RowSwipeUtilTest {

	/**
	 * Records, in order, what the row's press and item-click callbacks report.
	 */
	final List<String> heard = new ArrayList<String>();

	@After
	public void tearDown() throws Exception {
		AppRun.stopServer();
	}

	/** The row a list adapter of the app builds: the article title, and behind it the buttons. */
	static View row(Activity activity, String title) {
		// Child 0 of the flipper is the title and child 1 holds the buttons; the ids are the ones
		// RowSwipeUtil finds them by.
		ViewFlipper flipper = new ViewFlipper(activity);
		flipper.setId(R.id.swipe_flipper);
		TextView text = new TextView(activity);
		text.setText(title);
		flipper.addView(text);
		LinearLayout buttons = new LinearLayout(activity);
		for (int id : new int[] {R.id.swipe_open, R.id.swipe_share, R.id.swipe_save}) {
			ImageButton b = new ImageButton(activity);
			b.setId(id);
			buttons.addView(b);
		}
		flipper.addView(buttons);
		return flipper;
	}

	static void touch(View row, float downX, float upX) {
		long t = SystemClock.uptimeMillis();
		// A down and an up at the same height, 100 ms apart; the row moves horizontally by upX
		// minus downX.
		row.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, downX, 10, 0));
		row.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, upX, 10, 0));
	}

	int saveIcon(View row) {
		// Returns the drawable resource the save button's image was created from.
		return shadowOf(((ImageButton) row.findViewById(R.id.swipe_save)).getDrawable()).getCreatedFromResId();
	}

	View bind(Activity activity, ContentItem item, ContentItemDetail detail) {
		View row = row(activity, item.getTitle());
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, new String[] {item.getTitle()});
		// The click callback logs "open" with the position, and the press callback logs "pressed"
		// or "released".
		RowSwipeUtil util = new RowSwipeUtil(activity, activity, 0, row, adapter,
				(parent, view, position, id) -> heard.add("open " + position),
				"news", item, detail, (view, pressed) -> heard.add(pressed ? "pressed" : "released"));
		row.setOnTouchListener(util.getRowTouchListener(true, true));
		return row;
	}

	@Test
	public void swipeToShareOrSave() throws Exception {
		// Runs the loading screen against the server until it starts the next screen, within 30 s,
		// so the content database holds news-1.
		AppRun.startServer();
		LoadingScreenActivity loading = AppRun.launch(new Intent(RuntimeEnvironment.getApplication(), LoadingScreenActivity.class));
		assertNotNull("the app loaded its content", AppRun.waitForStartedActivity(loading, 30000));
		DatabaseManager content = ((RenravelApplicationBase) RuntimeEnvironment.getApplication()).getDatabaseManager();
		ContentItem item = ContentItemDAO.getInstance().findByAppUniqueId("news-1", content);
		ContentItemDetail detail = ContentItemDAO.getInstance().findDetail(item, content);

		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		View row = bind(activity, item, detail);
		ViewFlipper flipper = (ViewFlipper) row;
		assertEquals(R.drawable.swipeicon_save_states, saveIcon(row));

		// A 4 px move counts as a tap: press, release, then a click on position 0.
		touch(row, 100, 104); // a tap
		assertEquals("[pressed, released, open 0]", heard.toString());
		// A 60 px move to the left flips to child 1, the buttons.
		touch(row, 100, 40); // a swipe to the left shows the buttons
		assertEquals(1, flipper.getDisplayedChild());

		row.findViewById(R.id.swipe_save).performClick();
		// Save stores the item through SavedItemsDAO.
		assertTrue("saved", SavedItemsDAO.getInstance().isItemSaved(item));
		row.findViewById(R.id.swipe_share).performClick();
		AlertDialog share = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Share this!", shadowOf(share).getTitle().toString());

		// A 60 px move to the right flips back to the title.
		touch(row, 40, 100); // and back to the right
		assertEquals(0, flipper.getDisplayedChild());
		// A row bound after the save picks the saved icon, not the plain one.
		assertEquals("the row of a saved article shows it saved", R.drawable.swipeicon_saved_states, saveIcon(bind(activity, item, detail)));
	}
}
