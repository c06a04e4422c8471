package com.renravel.snowreport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;

import com.google.firebase.messaging.FirebaseMessaging;
import com.renravel.snowreport.utilities.FavoritesManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.util.Set;

/**
 * The first run after an old version (Urban Airship push): the push tags left in ua_preferences.db set each
 * favourite's notification flag and topic, and the flags are kept.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = UpgradeTest.OldInstallApp.class)
public class UpgradeTest {

	/** What an installed version left on the device: favourites, the stored version and FCM token, Urban Airship's push tags. */
	static void seed(Context app, String favourites, int lastVersion, String pushTags) {
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("favoriteResorts", favourites).commit();
		app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE).edit()
				.putInt("LAST_EXECUTED_VERSION_KEY", lastVersion).putString("gcm_instance_id", "token-of-old-version").commit();
		app.getDatabasePath("x").getParentFile().mkdirs();
		try (SQLiteDatabase ua = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("ua_preferences.db"), null)) {
			ua.execSQL("CREATE TABLE preferences (_id TEXT PRIMARY KEY, value TEXT)");
			ua.execSQL("INSERT INTO preferences VALUES (?, ?)", new Object[] {"com.urbanairship.push.TAGS", pushTags});
		}
	}

	/** The app started on a device where version 13 had left its favourites (no push flags yet) and push tags. */
	public static class OldInstallApp extends SnowReportApplication {
		@Override
		public void onCreate() {
			seed(this, "sc_id=303001;sc_id=801001", 13, "[\"SnoCountry 303001\"]");
			super.onCreate();
		}
	}

	@Test
	public void pushTagsSetFlagsAndTopicsAndTheFlagsAreKept() {
		Context app = RuntimeEnvironment.getApplication();
		assertEquals(34, app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE).getInt("LAST_EXECUTED_VERSION_KEY", 0));
		Set<String> topics = FirebaseMessaging.getInstance().getSubscribedTopics();
		assertTrue(topics.contains("SnoCountry_303001"));
		assertFalse(topics.contains("SnoCountry_801001"));

		// the next start of the app reads the favourites back from storage
		ReflectionHelpers.setStaticField(FavoritesManager.class, "sharedManager", null);
		FavoritesManager fm = FavoritesManager.getSharedManager();
		assertEquals("true", fm.getResortForId("303001").get("notifications_enabled"));
		assertEquals("false", fm.getResortForId("801001").get("notifications_enabled"));
	}
}
