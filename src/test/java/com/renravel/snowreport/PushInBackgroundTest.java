/*
 * Checks push messages that arrive while the app is in the background. Each message becomes a tray
 * notification, and tapping one opens the resort's details. PushRun starts the main screen with
 * two favourites, sends it to the background and delivers two messages. Tapping a notification
 * yields an intent for the loading screen, which starts MainActivity, which in turn starts
 * ResortDetailsActivity with the resort id from the message.
 */
package com.renravel.snowreport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** A push message arrives with the app in the background: the tray; its tap opens the resort's details. */
@RunWith(RobolectricTestRunner.class)
public class PushInBackgroundTest {

	@After
	public void tearDown() throws Exception {
		AppRun.stopServer();
	}

	@Test
	public void trayNotificationOpensTheResortDetails() throws Exception {
		ActivityController<MainActivity> main = PushRun.startMain("303001", "801001");
		PushRun.toBackground(main);

		// The third argument is the resort id, and it travels through to the details screen.
		PushRun.messagingService().deliver(PushRun.message("Powder alert", "Wasatch Peak: 12\" new snow", "801001"));
		PushRun.messagingService().deliver(PushRun.message("Storm warning", "Elk Ridge: wind holds", "303001"));

		// Each message gets its own tray entry, so the two messages leave two entries.
		assertEquals("one tray entry a message", 2, PushRun.tray().size());
		// Picks the notification by its title, since the order in the tray is not asserted.
		Notification n = PushRun.tray().stream().filter(t -> "Powder alert".equals(t.extras.getString(Notification.EXTRA_TITLE))).findFirst().get();
		Intent launcher = PushRun.tap(n);
		assertEquals(LoadingScreenActivity.class.getName(), launcher.getComponent().getClassName());

		LoadingScreenActivity loading = AppRun.launch(launcher);
		Intent home = AppRun.waitForStartedActivity(loading, 30000);
		assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
		MainActivity again = AppRun.launch(home);
		// MainActivity starts the details screen itself when it is launched from the tapped
		// notification.
		Intent details = shadowOf(again).getNextStartedActivity();
		assertEquals(ResortDetailsActivity.class.getName(), details.getComponent().getClassName());
		assertEquals("801001", details.getStringExtra("BUNDLE_PARAM_FCM_PUSH_EXTRA"));
		ResortDetailsActivity page = AppRun.launch(details);
		// The details screen stays open instead of finishing.
		assertFalse("the details of the favourite stay open", page.isFinishing());
	}
}
