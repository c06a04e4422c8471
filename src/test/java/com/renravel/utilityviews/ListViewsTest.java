/*
 * Tests two list views. NonScrollableListView gets a down, move and up gesture: it must decline
 * the down and the move, so nothing scrolls, and turn the up into a click. AdAwareListView is
 * measured with an adapter that records, for every row it builds, whether ad updates were blocked
 * at that moment. A header view puts that adapter behind a wrapper, so the blocking has to reach
 * it even when the list is not holding it directly.
 */
package com.renravel.utilityviews;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.renravel.corelib.ads.interfaces.AdBlocker;
import com.renravel.corelib.ads.views.AdAwareListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** List views for layouts: one that leaves scrolling to its parent, one that holds ad updates while measured. */
@RunWith(RobolectricTestRunner.class)
public class ListViewsTest {

	static final String[] ROWS = {"Elk Ridge", "Wasatch Peak", "Snow Basin"};

	/**
	 * One touch event at x 10 and the given y, with down time and event time both now and no meta
	 * state.
	 */
	static MotionEvent event(int action, float y) {
		long t = SystemClock.uptimeMillis();
		return MotionEvent.obtain(t, t, action, 10, y, 0);
	}

	@Test
	public void nonScrollableListLeavesGesturesToItsParentAndReportsTaps() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		NonScrollableListView list = new NonScrollableListView(activity);
		list.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, ROWS));
		// An array so the lambda can change the count.
		final int[] taps = {0};
		list.setOnClickListener(v -> taps[0]++);
		activity.setContentView(list);

		// Down at y 40 and move to y 10 is a 30-pixel upward drag, which a scrolling list would
		// take.
		assertFalse("down goes to the parent", list.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, 40)));
		assertFalse("so does the drag", list.dispatchTouchEvent(event(MotionEvent.ACTION_MOVE, 10)));
		// Still at the first row, so the drag scrolled nothing.
		assertEquals(0, list.getFirstVisiblePosition());
		assertTrue(list.dispatchTouchEvent(event(MotionEvent.ACTION_UP, 10)));
		assertEquals("the lift of the finger is the list's click", 1, taps[0]);
	}

	/** A list adapter with ad rows, as the app's ad adapters are: ad updates can be held. */
	static class AdRowsAdapter extends ArrayAdapter<String> implements AdBlocker {
		/**
		 * blocked mirrors setBlockAdUpdates; the list records the flag's value each time getView
		 * builds a row.
		 */
		boolean blocked;
		final List<Boolean> blockedWhileBuildingRows = new ArrayList<Boolean>();

		AdRowsAdapter(Activity activity) {
			super(activity, android.R.layout.simple_list_item_1, ROWS);
		}

		public void setBlockAdUpdates(boolean block) { blocked = block; }
		public boolean getBlockAdUpdates() { return blocked; }

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			blockedWhileBuildingRows.add(blocked);
			return super.getView(position, convertView, parent);
		}
	}

	@Test
	public void adAwareListHoldsAdUpdatesWhileMeasured() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		AdAwareListView list = new AdAwareListView(activity);
		TextView header = new TextView(activity);
		header.setText("Favorites");
		list.addHeaderView(header); // the list wraps the adapter
		AdRowsAdapter adapter = new AdRowsAdapter(activity);
		list.setAdapter(adapter);
		// An AT_MOST height makes a ListView build its rows to find its height, so getView runs
		// inside this measure.
		list.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST));

		// Guards against an empty record, where the next check would pass with no row built.
		assertFalse(adapter.blockedWhileBuildingRows.isEmpty());
		assertFalse("held during the measure", adapter.blockedWhileBuildingRows.contains(false));
		assertFalse("and let go after it", adapter.blocked);
	}
}
