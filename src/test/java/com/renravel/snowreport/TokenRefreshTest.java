package com.renravel.snowreport;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;
import com.renravel.snowreport.services.SnowReportInstanceIdService;
import com.renravel.snowreport.utilities.FavoritesManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.HashSet;

/** Token refresh: the new token is stored and the favourites with push on are subscribed under the new token. */
@RunWith(RobolectricTestRunner.class)
public class TokenRefreshTest {

	@Test
	public void storesTokenAndSubscribesFavouritesWithPushOnAndGeneralTopics() throws Exception {
		FavoritesManager fm = FavoritesManager.getSharedManager();
		fm.addResortWithId("303001");
		fm.addResortWithId("801001");
		fm.setResortNotificationsEnabled("801001", false);
		// the push service keeps topics per token: a new token starts with none
		for (String topic : FirebaseMessaging.getInstance().getSubscribedTopics()) {
			FirebaseMessaging.getInstance().unsubscribeFromTopic(topic);
		}

		Robolectric.setupService(SnowReportInstanceIdService.class).onTokenRefresh();

		Context app = RuntimeEnvironment.getApplication();
		assertEquals(FirebaseInstanceId.getInstance().getToken(),
				app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE).getString("gcm_instance_id", null));
		assertEquals(new HashSet<>(Arrays.asList("SnoCountry_303001", "broadcast", "production", "ver_3.4_a")),
				FirebaseMessaging.getInstance().getSubscribedTopics());
	}
}
