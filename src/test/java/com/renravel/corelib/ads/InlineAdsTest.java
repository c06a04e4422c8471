package com.renravel.corelib.ads;

import static com.renravel.corelib.ads.Ads.param;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TabHost;

import com.renravel.ZBiMASTAdView.ZBiMASTAdView;
import com.renravel.corelib.ads.views.mraid.InlineAdView;
import com.renravel.snowreport.AppRun;
import com.renravel.snowreport.MainActivity;
import com.renravel.snowreport.R;
import com.renravel.snowreport.utilities.FavoritesManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The inline ad rows of the Resorts list, where the config's DefaultList puts them; none with ads off. */
@RunWith(RobolectricTestRunner.class)
public class InlineAdsTest {

	@After
	public void tearDown() throws Exception {
		ZBiMASTAdView.setAdsAvailable(false);
		AppRun.stopServer();
	}

	/** The inline ad view in the list's row, or null when the row is not an ad row. */
	private static InlineAdView adIn(View row) {
		ViewGroup slot = row.findViewById(R.id.inline_ad);
		return slot == null ? null : (InlineAdView) slot.getChildAt(0);
	}

	@Test
	public void resortsListWithFourFavouritesHasItsAdRowWhereTheConfigSays() throws Exception {
		MainActivity main = Ads.startMain();
		ZBiMASTAdView.setAdsAvailable(true);
		ListView list = ((TabHost) main.findViewById(R.id.newResortsTabHost)).getCurrentView().findViewById(R.id.resorts_list_view);
		for (String id : new String[] {"303001", "303002", "801001", "801002"}) {
			FavoritesManager.getSharedManager().addResortWithId(id);
		}
		// DefaultList start 3, spacing 4 counts resorts; the list shows them two to a row: the ad row comes after
		// the first row, then one every 2 rows of resorts, never last.
		assertTrue(AppRun.waitFor(() -> list.getChildCount() == 3 && Ads.showsAd(adIn(list.getChildAt(1))), 5000));
		assertNull(adIn(list.getChildAt(0)));
		assertNull(adIn(list.getChildAt(2)));
		InlineAdView ad = adIn(list.getChildAt(1));
		assertEquals("resorts", ad.getSectionName());
		assertEquals("InlineAdType/resorts", Integer.valueOf(20015), param(ad, "zone"));

		// Ads off in the config: the list rebuilt on the next change shows no ad.
		AdManager.setConfig(Ads.withAdsEnabled("NO"));
		FavoritesManager.getSharedManager().notifyListeners();
		AppRun.waitFor(() -> list.getChildCount() == 3 && adIn(list.getChildAt(1)) != ad, 5000);
		InlineAdView off = adIn(list.getChildAt(1));
		assertNotNull(off);
		assertFalse(Ads.showsAd(off));
		assertNull("its request names no zone", param(off, "zone"));
	}
}
