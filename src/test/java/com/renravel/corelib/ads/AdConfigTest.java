/*
 * Checks how AdManager's ad config becomes the request each ad view sends. initIn places a view
 * the way list rows do: section, then init, then into a host. The first test reads back params for
 * a zone with a named section, a zone without that section, and a view with no zone entry; the
 * second turns ads off and checks that the view reports a failure and requests nothing.
 */
package com.renravel.corelib.ads;

import static com.renravel.corelib.ads.Ads.param;
import static com.renravel.corelib.ads.Ads.request;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.RelativeLayout;

import com.renravel.ZBiMASTAdView.ZBiMASTAdView;
import com.renravel.corelib.ads.interfaces.OnAdLoadResultListener;
import com.renravel.corelib.ads.views.BaseMoceanAdView;
import com.renravel.corelib.ads.views.mraid.InlineAdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** The AndroidAdvertising config, merged per zone and section, becomes each ad view's request; ads off in it. */
@RunWith(RobolectricTestRunner.class)
public class AdConfigTest {

	/** As the lists' AdAdapter puts an ad view in a row. */
	private static BaseMoceanAdView initIn(RelativeLayout host, BaseMoceanAdView ad, String section) {
		// The section is set before init, and the tests read the request right after init, so it
		// must already carry the section's config.
		ad.setSectionName(section);
		ad.init();
		host.addView(ad);
		return ad;
	}

	@Test
	public void viewsRequestTheirZoneAndSectionConfigOverTheDefaults() {
		RelativeLayout host = Ads.host();
		// The app's config (AdsEnabled YES): Defaults SiteId 10001 ZoneId 20000, InlineAdType Defaults ZoneId 20005,
		// InlineAdType/resorts ZoneId 20015.
		BaseMoceanAdView resorts = initIn(host, new InlineAdView(host.getContext()), "resorts");
		// Zone 20015 comes from InlineAdType/resorts and site 10001 from the global Defaults; the
		// inline size is 300 by 50 as both size and minimum.
		assertEquals("{site=10001, zone=20015, section=resorts, appname=com.renravel.snowreport, size_x=300, size_y=50, "
				+ "min_size_x=300, min_size_y=50}", request(resorts));

		// search has no entry under InlineAdType, so the zone falls back to that type's Defaults,
		// 20005.
		BaseMoceanAdView unnamedSection = initIn(host, new InlineAdView(host.getContext()), "search");
		assertEquals("the zone's Defaults", Integer.valueOf(20005), param(unnamedSection, "zone"));
		// A plain BaseMoceanAdView has no zone type entry, so both zone and site come from the
		// global Defaults.
		BaseMoceanAdView unnamedZone = initIn(host, new BaseMoceanAdView(host.getContext()), "search");
		assertEquals("the global Defaults", Integer.valueOf(20000), param(unnamedZone, "zone"));
		assertEquals(Integer.valueOf(10001), param(unnamedZone, "site"));
	}

	@Test
	public void adsOffInTheConfigGiveNoAdAndReportTheFailure() {
		// withAdsEnabled copies the loaded config, so only AdsEnabled differs from the app's.
		AdManager.setConfig(Ads.withAdsEnabled("NO"));
		// The SDK has ads to give, so a missing ad can only come from the config.
		ZBiMASTAdView.setAdsAvailable(true);
		assertFalse(AdManager.getInstance().areAdsEnabled());
		// With ads off no zone config is returned, even for a zone and section that exist.
		assertNull(AdManager.getInstance().configForZoneNameAndSection("InlineAdType", "resorts"));

		RelativeLayout host = Ads.host();
		InlineAdView ad = new InlineAdView(host.getContext());
		List<String> failures = new ArrayList<>();
		// Records every result, a success as the word success, so the exact list of calls can be
		// compared.
		ad.addOnAdLoadResultListener(new OnAdLoadResultListener() {
			@Override
			public void onSuccess() {
				failures.add("success");
			}

			@Override
			public void onFailure(String msg) {
				failures.add(msg);
			}
		});
		initIn(host, ad, "resorts");
		// Runs everything posted to the main looper, so results delivered there reach the listener
		// before the check.
		shadowOf(Looper.getMainLooper()).idle();
		// Exactly one failure with this message and no success.
		assertEquals("[No valid configuration found]", failures.toString());
		assertNull("no request goes to the ad server", param(ad, "site"));
		assertFalse(Ads.showsAd(ad));
	}
}
