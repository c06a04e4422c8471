package com.renravel.corelib.ads;

import static com.renravel.corelib.ads.Ads.param;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ProgressBar;

import com.renravel.ZBiMASTAdView.ZBiMASTAdView;
import com.renravel.ZBiMASTAdView.core.MraidInterface;
import com.renravel.corelib.ads.views.mraid.LoadingAdView;
import com.renravel.snowreport.AppRun;
import com.renravel.snowreport.LoadingScreenActivity;
import com.renravel.snowreport.MainActivity;
import com.renravel.snowreport.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The launch ad on the loading screen (section "Loading") is shown as an interstitial and holds the main
 * screen back until it is closed. (A launch ad that fails lets the main screen come as soon as the database is in:
 * AppStartTest, where the ad SDK has no ad.)
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchAdTest {

	@After
	public void tearDown() throws Exception {
		ZBiMASTAdView.setAdsAvailable(false);
		AppRun.stopServer();
	}

	@Test
	@Config(qualifiers = "xxhdpi")
	public void launchAdShowsUntilClosedThenTheMainScreenComes() throws Exception {
		ZBiMASTAdView.setAdsAvailable(true);
		AppRun.startServer();
		LoadingScreenActivity loading = AppRun.launch(new Intent(RuntimeEnvironment.getApplication(), LoadingScreenActivity.class));
		LoadingAdView ad = loading.findViewById(R.id.launchAd);
		ProgressBar progress = loading.findViewById(R.id.loadingProgress);

		assertTrue("the ad shows and the database is in",
				AppRun.waitFor(() -> Ads.showsAd(ad) && progress.getProgress() >= 25, 30000));
		assertEquals(MraidInterface.PLACEMENT_TYPES.INTERSTITIAL, ad.getAdWebView().getMraidInterface().getPlacementType());
		assertEquals("LoadingAdType's zone", Integer.valueOf(20001), param(ad, "zone"));
		assertEquals("the zone's size, not the screen's (960 px wide)", "320x150", param(ad, "size_x") + "x" + param(ad, "size_y"));
		assertNull("the main screen waits for the ad", AppRun.waitForStartedActivity(loading, 2000));

		Ads.tap(ad); // closes the interstitial
		Intent next = AppRun.waitForStartedActivity(loading, 5000);
		assertNotNull("closing the ad lets the main screen come", next);
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
	}
}
