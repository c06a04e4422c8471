/*
 * Seeds stored favourites, a last executed version of 33 and an old push tag before the
 * application starts. It then checks that start-up stores 34 as the last executed version while
 * each resort's notifications_enabled flag keeps its seeded value.
 */
package com.renravel.snowreport;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.renravel.snowreport.utilities.FavoritesManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** After a version that already had per-resort push flags (14 or later), old push tags no longer change them. */
@RunWith(RobolectricTestRunner.class)
@Config(application = UpgradeNotRepeatedTest.RecentInstallApp.class)
public class UpgradeNotRepeatedTest {

	public static class RecentInstallApp extends SnowReportApplication {
		@Override
		public void onCreate() {
			// Seeding runs before super.onCreate, so it is in place when the application's own
			// start-up runs; 303001 is seeded off although the old tag names it.
			UpgradeTest.seed(this, "sc_id=303001&notifications_enabled=false;sc_id=801001&notifications_enabled=true", 33,
					"[\"SnoCountry 303001\"]");
			super.onCreate();
		}
	}

	@Test
	public void userFlagsStay() {
		Context app = RuntimeEnvironment.getApplication();
		// The 0 default fails the check if start-up never wrote the key.
		assertEquals(34, app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE).getInt("LAST_EXECUTED_VERSION_KEY", 0));
		FavoritesManager fm = FavoritesManager.getSharedManager();
		assertEquals("false", fm.getResortForId("303001").get("notifications_enabled"));
		assertEquals("true", fm.getResortForId("801001").get("notifications_enabled"));
	}
}
