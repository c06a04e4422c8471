/*
 * Tests StateViewGroup through Strip, a subclass whose normal measure and layout place its
 * children side by side. Strip also has a collapsed DrawingState that stacks every child in one 40
 * by 40 box. The test measures and lays out once in each state and compares the children's bounds.
 * It relies on the group handing measure and layout to whatever currentState holds.
 */
package com.renravel.utilityviews;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** A view group that lays out by its current drawing state, as a caller's custom view uses it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "hdpi")
public class StateViewGroupTest {

	/** A caller's view: children side by side at the assumed width scaled to the screen, or stacked when collapsed. */
	static class Strip extends StateViewGroup {
		/**
		 * Ignores the specs it is given: the group is always 40 by 40, and every child gets the
		 * same box at the origin.
		 */
		final DrawingState collapsed = new DrawingState() {
			public void onMeasure(int w, int h) { setMeasuredDimension(40, 40); }
			public void onLayout(boolean changed, int l, int t, int r, int b) {
				for (int i = 0; i < getChildCount(); i++) {
					getChildAt(i).layout(0, 0, 40, 40);
				}
			}
			public void onDraw(Canvas canvas) { }
		};

		Strip(Context context) {
			super(context);
		}

		@Override
		protected void onNormalMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			super.onNormalMeasure(widthMeasureSpec, heightMeasureSpec);
			// Assumed width times scale: at hdpi the expected 480 is 320 times 1.5.
			setMeasuredDimension((int) (getAssumedWidth() * scaleFactor), 40);
		}

		@Override
		protected void onNormalLayout(boolean changed, int l, int t, int r, int b) {
			// Equal slices by integer division, which needs at least one child; with the test's
			// two, 480 / 2 gives 240 each.
			int w = (r - l) / getChildCount();
			for (int i = 0; i < getChildCount(); i++) {
				getChildAt(i).layout(i * w, 0, (i + 1) * w, b - t);
			}
		}
	}

	static String bounds(View v) {
		return v.getLeft() + "," + v.getTop() + "," + v.getRight() + "," + v.getBottom();
	}

	@Test
	public void layoutFollowsTheCurrentState() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		Strip strip = new Strip(activity);
		TextView a = new TextView(activity);
		TextView b = new TextView(activity);
		strip.addView(a);
		strip.addView(b);

		// A spec of 0 is UNSPECIFIED with size 0, which neither state reads.
		strip.measure(0, 0);
		strip.layout(0, 0, strip.getMeasuredWidth(), strip.getMeasuredHeight());
		assertEquals("320 at 1.5x", 480, strip.getMeasuredWidth());
		assertEquals("0,0,240,40 240,0,480,40", bounds(a) + " " + bounds(b));

		// Setting currentState alone changes nothing that is already measured; requestLayout marks
		// the view for a fresh measure, so the next measure and layout reach the collapsed state.
		strip.currentState = strip.collapsed;
		strip.requestLayout();
		strip.measure(0, 0);
		strip.layout(0, 0, strip.getMeasuredWidth(), strip.getMeasuredHeight());
		assertEquals("0,0,40,40 0,0,40,40", bounds(a) + " " + bounds(b));
	}
}
