package com.renravel.snowreport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** A push message arrives with the app in front: the in-app dialog, whose "View" reopens the screen with the resort. */
@RunWith(RobolectricTestRunner.class)
public class PushInFrontTest {

	@After
	public void tearDown() throws Exception {
		AppRun.stopServer();
	}

	@Test
	public void dialogViewReopensTheScreenWithTheResort() throws Exception {
		ActivityController<MainActivity> screen = PushRun.startMain("303001", "801001");
		MainActivity main = screen.get();

		PushRun.messagingService().deliver(PushRun.message("Powder alert", "Elk Ridge: 8\" new snow", "303001"));

		AlertDialog dialog = PushRun.pushDialog(main);
		assertEquals("Elk Ridge: 8\" new snow", shadowOf(dialog).getMessage().toString());
		assertTrue(PushRun.tray().isEmpty());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Intent view = AppRun.waitForStartedActivity(main, 2000);
		assertEquals(MainActivity.class.getName(), view.getComponent().getClassName());
		assertEquals("303001", view.getStringExtra("BUNDLE_PARAM_FCM_PUSH_EXTRA"));

		// a message that names no resort (data without "extra") is shown as well
		PushRun.messagingService().deliver(PushRun.message("Season opening", "Lifts open Saturday", null));
		assertEquals("Lifts open Saturday", shadowOf(PushRun.pushDialog(main)).getMessage().toString());

		// a data-only message (no notification part) has nothing to show
		PushRun.messagingService().deliver(new RemoteMessage.Builder("/topics/SnoCountry_303001").addData("extra", "303001").build());
		assertTrue(PushRun.tray().isEmpty());

		// the main screen (single top) gets the "View" intent as a new intent and hands it to the loading screen
		screen.newIntent(view);
		Intent loading = AppRun.waitForStartedActivity(main, 2000);
		assertEquals(LoadingScreenActivity.class.getName(), loading.getComponent().getClassName());
		assertEquals("303001", loading.getStringExtra("BUNDLE_PARAM_FCM_PUSH_EXTRA"));

		// on another screen, "View" goes to the main screen too, which opens the resort
		SettingsActivity settings = AppRun.launch(new Intent(main, SettingsActivity.class));
		PushRun.messagingService().deliver(PushRun.message("Powder alert", "Wasatch Peak: 12\" new snow", "801001"));
		PushRun.pushDialog(settings).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Intent fromSettings = AppRun.waitForStartedActivity(settings, 2000);
		assertEquals(MainActivity.class.getName(), fromSettings.getComponent().getClassName());
		assertEquals("801001", fromSettings.getStringExtra("BUNDLE_PARAM_FCM_PUSH_EXTRA"));
	}
}
