package com.renravel.corelib.ads;

import static com.renravel.corelib.ads.Ads.param;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TabHost;

import com.renravel.ZBiMASTAdView.ZBiMASTAdView;
import com.renravel.corelib.ads.views.BaseMoceanAdView;
import com.renravel.corelib.ads.views.mraid.BannerAdView;
import com.renravel.corelib.ads.views.mraid.ExpandableAdView;
import com.renravel.snowreport.AppRun;
import com.renravel.snowreport.MainActivity;
import com.renravel.snowreport.NewsItemDetailActivity;
import com.renravel.snowreport.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The news article screen's banner (section "newsDetail") and the section's interstitial, an expandable ad
 * in the banner's place, shown once per run as AdDisplayLogic counts; a failed interstitial gives way to a banner.
 */
@RunWith(RobolectricTestRunner.class)
public class InterstitialTest {

	@After
	public void tearDown() throws Exception {
		ZBiMASTAdView.setAdsAvailable(false);
		AppRun.stopServer();
	}

	/** Taps the News tab's second article and returns the intent that opens it. */
	private static Intent articleIntent(MainActivity main) throws Exception {
		TabHost tabs = main.findViewById(R.id.newResortsTabHost);
		tabs.getTabWidget().getChildTabViewAt(1).performClick();
		ListView list = tabs.getCurrentView().findViewById(R.id.news_list_view);
		AppRun.waitFor(() -> list.getChildCount() > 1, 2000);
		list.performItemClick(list.getChildAt(1), 1, 1);
		Intent open = shadowOf((android.app.Activity) list.getContext()).getNextStartedActivity();
		assertNotNull(open);
		return open;
	}

	/** Opens the article screen (created, started, resumed, results of its ad requests delivered). */
	private static ActivityController<NewsItemDetailActivity> open(Intent article) {
		return Robolectric.buildActivity(NewsItemDetailActivity.class, article).setup();
	}

	/** The ad in the screen's ad place, after the ad SDK's results came in; then the user leaves the screen. */
	private static BaseMoceanAdView adOf(ActivityController<NewsItemDetailActivity> screen) throws Exception {
		AppRun.waitFor(() -> false, 300);
		BaseMoceanAdView ad = screen.get().findViewById(R.id.detailAd);
		screen.pause().stop().destroy();
		return ad;
	}

	@Test
	public void articleScreenShowsTheSectionInterstitialOncePerRunThenItsBanner() throws Exception {
		MainActivity main = Ads.startMain();
		Intent article = articleIntent(main);
		ZBiMASTAdView.setAdsAvailable(true);

		BaseMoceanAdView first = adOf(open(article));
		assertEquals(ExpandableAdView.class, first.getClass());
		assertEquals("ExpandableAdType/newsDetail", Integer.valueOf(20014), param(first, "zone"));
		assertTrue("the interstitial was shown", first.getChildAt(0).getVisibility() == View.VISIBLE);

		BaseMoceanAdView second = adOf(open(article));
		assertEquals("already shown in this run: the banner", BannerAdView.class, second.getClass());
		assertEquals("BannerAdType/newsDetail", Integer.valueOf(20013), param(second, "zone"));
		assertTrue(second.getChildAt(0).getVisibility() == View.VISIBLE);

		// A new run (the loading screen resets the count) where the interstitial fails: a new banner in its place
		// asks for an ad the way the interstitial did (its site and zone).
		AdDisplayLogic.getInstance().reset();
		ZBiMASTAdView.setAdsAvailable(false);
		BaseMoceanAdView fallback = adOf(open(article));
		assertEquals(BannerAdView.class, fallback.getClass());
		assertEquals(Integer.valueOf(20014), param(fallback, "zone"));
	}
}
