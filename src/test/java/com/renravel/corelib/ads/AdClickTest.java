/*
 * Checks where a tap on an inline ad leads. For each link the ad SDK is set to serve,
 * tapAdLinkingTo shows an ad in a fresh host, taps it and returns the intent it started; the test
 * then reads that intent's target class and its EXTRA_URI.
 */
package com.renravel.corelib.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.RelativeLayout;

import com.renravel.ZBiMASTAdView.ZBiMASTAdView;
import com.renravel.corelib.ads.views.mraid.InlineAdView;
import com.renravel.snowreport.AppRun;
import com.renravel.zbi.activities.MicrositeActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A tap on an ad follows its link: http and zzbrandblast links open MicrositeActivity. */
@RunWith(RobolectricTestRunner.class)
public class AdClickTest {

	@After
	public void tearDown() {
		// The ad switch and click URL are static, so both are cleared after each test to keep ads
		// and links from reaching later tests.
		ZBiMASTAdView.setAdsAvailable(false);
		ZBiMASTAdView.setAdClickUrl(null);
	}

	/** Shows an inline ad whose link is the URL, taps it, and returns the activity the tap opened. */
	private static Intent tapAdLinkingTo(String url) throws Exception {
		ZBiMASTAdView.setAdsAvailable(true);
		ZBiMASTAdView.setAdClickUrl(url);
		RelativeLayout host = Ads.host();
		InlineAdView ad = new InlineAdView(host.getContext());
		ad.setSectionName("resorts");
		ad.init();
		host.addView(ad);
		// Waits up to 2000 ms for the ad to load and show, so the tap lands on a shown ad.
		assertTrue(AppRun.waitFor(() -> Ads.showsAd(ad), 2000));
		Ads.tap(ad);
		// The host's context is the hosting activity, so the intent the tap starts is looked up on
		// it, for up to 10000 ms.
		Intent opened = AppRun.waitForStartedActivity((Activity) host.getContext(), 10000);
		assertNotNull("the tap opens something", opened);
		return opened;
	}

	@Test
	public void adLinksOpenTheMicrosite() throws Exception {
		// The __FROMAPP__ token in the link must come out as the app's package name,
		// com.renravel.snowreport.
		Intent http = tapAdLinkingTo("http://127.0.0.1:9/offer?from=__FROMAPP__");
		assertEquals(MicrositeActivity.class.getName(), http.getComponent().getClassName());
		assertEquals(Uri.parse("http://127.0.0.1:9/offer?from=com.renravel.snowreport"), http.getParcelableExtra(MicrositeActivity.EXTRA_URI));

		Intent brandBlast = tapAdLinkingTo("zzbrandblast://127.0.0.1:9/brand");
		assertEquals(MicrositeActivity.class.getName(), brandBlast.getComponent().getClassName());
		assertEquals(Uri.parse("http://127.0.0.1:9/brand"), brandBlast.getParcelableExtra(MicrositeActivity.EXTRA_URI));
	}
}
