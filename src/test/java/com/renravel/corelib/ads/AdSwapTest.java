/*
 * Checks AdManager and AdDisplayLogic putting one ad view in another's place in a host. The first
 * test swaps an inline ad through initNewAd and checks the new view's position, section, zone and
 * width. The second plays two resortDetail screens in one run: the first sidecar gives way to the
 * section's interstitial; the next, with it already shown and no ad given, gets a leader banner
 * laid out like the anchor view.
 */
package com.renravel.corelib.ads;

import static com.renravel.corelib.ads.Ads.param;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.RelativeLayout;

import com.renravel.ZBiMASTAdView.ZBiMASTAdView;
import com.renravel.corelib.ads.views.BaseMoceanAdView;
import com.renravel.corelib.ads.views.mraid.InlineAdView;
import com.renravel.corelib.ads.views.mraid.tablet.BannerAdView;
import com.renravel.corelib.ads.views.mraid.tablet.ExpandableAdView;
import com.renravel.corelib.ads.views.mraid.tablet.SidecarAdView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Ads put in another ad's place by the AdManager: the same zone again, and the tablet sidecar's fallbacks. */
@RunWith(RobolectricTestRunner.class)
public class AdSwapTest {

	@After
	public void tearDown() {
		// The static ad switch is turned off so later tests get no ads.
		ZBiMASTAdView.setAdsAvailable(false);
	}

	@Test
	public void newAdInAnAdsPlaceKeepsItsZoneSectionAndSize() {
		RelativeLayout host = Ads.host();
		InlineAdView old = new InlineAdView(host.getContext());
		old.setSectionName("resorts");
		old.init();
		host.addView(old);

		// The old view must be gone and the new one in its place: one child, and it is the
		// returned view.
		BaseMoceanAdView fresh = AdManager.getInstance().initNewAd(host, old);
		assertSame(fresh, host.getChildAt(0));
		assertEquals(1, host.getChildCount());
		assertEquals("resorts", fresh.getSectionName());
		assertEquals("InlineAdType/resorts", Integer.valueOf(20015), param(fresh, "zone"));
		// The width carries over from the old inline ad's layout, 300 px.
		assertEquals("the inline ad's 300 px width", 300, fresh.getLayoutParams().width);
	}

	@Test
	public void tabletSidecarShowsTheSectionInterstitialOnceThenFallsBackToALeaderAtTheAnchor() {
		RelativeLayout host = Ads.host();
		View leaderSlot = new View(host.getContext());
		// The anchor only holds 728 by 90 layout params, which the fallback banner must reuse as
		// the same object.
		host.addView(leaderSlot, new RelativeLayout.LayoutParams(728, 90));
		SidecarAdView sidecar = new SidecarAdView(host.getContext(), "Rumba", "resortDetail");
		host.addView(sidecar, new RelativeLayout.LayoutParams(300, 250));

		ZBiMASTAdView.setAdsAvailable(true);
		// True the first time for this section in the run, since its interstitial has not been
		// shown yet.
		assertTrue(AdDisplayLogic.getInstance().swapInterstitialForBannerFallbackToLeader(host, sidecar, leaderSlot, "resortDetail"));
		AdManager.getInstance().initAds("resortDetail"); // as the screen's resume does
		// Runs work posted to the main looper so the ad results arrive before the checks.
		shadowOf(Looper.getMainLooper()).idle();
		// Index 1: the interstitial took the sidecar's place, after the anchor at index 0.
		ExpandableAdView interstitial = (ExpandableAdView) host.getChildAt(1);
		assertTrue(Ads.showsAd(interstitial));
		assertEquals("Rumba's zone", Integer.valueOf(20023), param(interstitial, "zone"));

		// Another screen of the section in the same run: its sidecar stays; when it gets no ad, a leader banner
		// comes in the anchor's place.
		ZBiMASTAdView.setAdsAvailable(false);
		SidecarAdView next = new SidecarAdView(host.getContext(), "Rumba", "resortDetail");
		// The interstitial goes so the new sidecar is added alone with its own 300 by 250 params.
		host.removeView(interstitial);
		host.addView(next, new RelativeLayout.LayoutParams(300, 250));
		AdManager.getInstance().registerAd(next); // as a sidecar in a layout registers itself
		// The first swap's count is held by the AdDisplayLogic singleton, so a second call for
		// resortDetail in the same run returns false.
		assertFalse("already shown", AdDisplayLogic.getInstance().swapInterstitialForBannerFallbackToLeader(host, next, leaderSlot, "resortDetail"));
		AdManager.getInstance().initAds("resortDetail");
		shadowOf(Looper.getMainLooper()).idle();
		// The fallback must be the last child and exactly the tablet BannerAdView class.
		View last = host.getChildAt(host.getChildCount() - 1);
		assertEquals(BannerAdView.class, last.getClass());
		assertSame(leaderSlot.getLayoutParams(), last.getLayoutParams());
	}
}
