package com.renravel.corelib.ads;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.RelativeLayout;

import com.renravel.ZBiMASTAdView.ZBiMASTAdView;
import com.renravel.corelib.RenravelApplicationBase;
import com.renravel.snowreport.AppRun;
import com.renravel.snowreport.LoadingScreenActivity;
import com.renravel.snowreport.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;

/** Helpers of the ad tests: what an ad view asked the ad SDK for and shows, hosts, config copies. */
final class Ads {

	private Ads() {
	}

	/** A request parameter of the ad (site, zone, size_x, ...), null when it is not set. */
	static Integer param(ZBiMASTAdView ad, String name) {
		return ad.getAdRequest().getProperty(name, null);
	}

	/** The ad request as the SDK logs it, e.g. {site=10001, zone=20015, ..., section=resorts, ...}. */
	static String request(ZBiMASTAdView ad) {
		return ad.getAdRequest().toString();
	}

	/** Whether the SDK shows a loaded ad in the view (its "Ad" placeholder). */
	static boolean showsAd(ZBiMASTAdView ad) {
		View content = ad.getChildAt(0);
		return ad.isShown() && content.getVisibility() == View.VISIBLE && "Ad".contentEquals(((android.widget.TextView) content).getText());
	}

	/** Taps the ad the view shows. */
	static void tap(ZBiMASTAdView ad) {
		ad.getChildAt(0).performClick();
	}

	/**
	 * A created, resumed activity whose content is an empty RelativeLayout, to hold ad views; the application is
	 * initialised as the loading screen does it (it names the app to the AdManager).
	 */
	static RelativeLayout host() {
		((RenravelApplicationBase) RuntimeEnvironment.getApplication()).init();
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		RelativeLayout layout = new RelativeLayout(activity);
		activity.setContentView(layout);
		return layout;
	}

	/** The app's ad config (AndroidAdvertising, as loaded at start) with AdsEnabled set to the value. */
	@SuppressWarnings({"unchecked", "rawtypes"})
	static HashMap withAdsEnabled(String value) {
		HashMap config = (HashMap) AdManager.getConfig().clone();
		config.put("AdsEnabled", value);
		return config;
	}

	/** Starts the app from its launcher with the content server up (the database is downloaded); returns the main screen. */
	static MainActivity startMain() throws Exception {
		AppRun.startServer();
		LoadingScreenActivity loading = AppRun.launch(new Intent(RuntimeEnvironment.getApplication(), LoadingScreenActivity.class));
		Intent main = AppRun.waitForStartedActivity(loading, 30000);
		if (main == null) {
			throw new AssertionError("the loading screen did not start the main screen");
		}
		return AppRun.launch(main);
	}
}
