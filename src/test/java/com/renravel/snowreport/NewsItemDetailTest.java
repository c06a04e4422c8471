package com.renravel.snowreport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.webkit.JsResult;
import android.webkit.WebView;
import android.widget.ViewAnimator;
import android.widget.ViewFlipper;

import com.renravel.snowreport.tabs.NewsTab;
import com.renravel.woven.BasicArticleFormatter;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowViewGroup;

import java.time.Duration;
import java.util.Date;

/** The article screen: the article's page, swipes and the menu to its neighbours, font size and share. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = NewsItemDetailTest.ShadowRealViewAnimator.class)
public class NewsItemDetailTest {
	/**
	 * Android's own ViewAnimator (ViewFlipper's base) instead of Robolectric's ShadowViewAnimator, which swaps the
	 * shown child without the in/out animations, so the article screen's flip would never end. No method is
	 * shadowed: the real code runs, and Robolectric's view shadow plays the animations as time passes.
	 */
	@Implements(ViewAnimator.class)
	public static class ShadowRealViewAnimator extends ShadowViewGroup {
	}

	static final int MENU_PREV = 0, MENU_NEXT = 1, MENU_FONT_BIGGER = 2, MENU_SHARE = 4;

	@After
	public void tearDown() throws Exception {
		AppRun.stopServer();
	}

	static WebView shown(NewsItemDetailActivity detail) {
		ViewFlipper flipper = detail.findViewById(R.id.detailFlipper);
		return (WebView) flipper.getCurrentView();
	}

	static String page(WebView view) {
		return shadowOf(view).getLastLoadDataWithBaseURL().data;
	}

	/** A horizontal fling over the article, right to left (next) or left to right (previous); waits for the flip. */
	static void swipe(NewsItemDetailActivity detail, boolean toNext) {
		WebView view = shown(detail);
		long t = SystemClock.uptimeMillis();
		float from = toNext ? 300 : 20, step = toNext ? -40 : 40;
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from, 200, 0));
		for (int i = 1; i <= 6; i++) {
			view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, from + step * i, 200, 0));
		}
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 70, MotionEvent.ACTION_UP, from + step * 6, 200, 0));
		flip();
	}

	/** Lets a second pass: time for the slide animation and the flip's clean-up after it. */
	static void flip() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	static RoboMenu menu(NewsItemDetailActivity detail) {
		RoboMenu menu = new RoboMenu(detail);
		detail.onPrepareOptionsMenu(menu);
		return menu;
	}

	static String day(long seconds) {
		return BasicArticleFormatter.FORMAT.format(new Date(seconds * 1000L));
	}

	@Test
	public void showsTheArticleAndMovesToItsNeighbours() throws Exception {
		MainActivity main = NewsTabTest.startMain();
		NewsTab tab = NewsTabTest.openNewsTab(main);
		NewsItemDetailActivity detail = AppRun.launch(NewsTabTest.tap(tab, "Holiday weekend snow outlook"));

		WebView second = shown(detail);
		assertEquals("file:///android_asset/", shadowOf(second).getLastLoadDataWithBaseURL().baseUrl);
		assertTrue(page(second).contains("<h1>Holiday weekend snow outlook</h1><p class=\"date\">" + day(1700400000) + "</p>"));
		assertNotNull(menu(detail).findItem(MENU_PREV));
		assertNotNull(menu(detail).findItem(MENU_NEXT));

		swipe(detail, true);
		WebView third = shown(detail);
		assertEquals("the flip is over: the old page is gone", 1, ((ViewFlipper) detail.findViewById(R.id.detailFlipper)).getChildCount());
		assertTrue(page(third).contains("New lift at Wasatch Peak"));
		assertNull("the last article has no next one", menu(detail).findItem(MENU_NEXT));
		swipe(detail, true);
		assertSame("a swipe past the last article does nothing", third, shown(detail));

		swipe(detail, false);
		assertTrue(page(shown(detail)).contains("Holiday weekend snow outlook"));
		shadowOf(detail).clickMenuItem(MENU_PREV);
		flip();
		assertTrue(page(shown(detail)).contains("Early storm opens the season"));
		assertNull("the first article has no previous one", menu(detail).findItem(MENU_PREV));

		// Bigger font: the page answers through alerts (new size, at the maximum); the size is kept for later pages.
		shadowOf(detail).clickMenuItem(MENU_FONT_BIGGER);
		WebView first = shown(detail);
		shadowOf(first).getWebChromeClient().onJsAlert(first, null, "font:20", new JsResult(r -> { }));
		shadowOf(first).getWebChromeClient().onJsAlert(first, null, "isMax:true", new JsResult(r -> { }));
		assertNull("at the largest size the menu offers no bigger font", menu(detail).findItem(MENU_FONT_BIGGER));
		swipe(detail, true);
		assertTrue(page(shown(detail)).contains("body{font-size:20px}"));
		assertEquals(20, PreferenceManager.getDefaultSharedPreferences(detail).getInt("contentFontSize", -1));

		shadowOf(detail).clickMenuItem(MENU_SHARE);
		assertEquals("Share this!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
	}
}
