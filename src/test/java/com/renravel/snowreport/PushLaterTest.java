package com.renravel.snowreport;

import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.app.Notification;
import android.content.DialogInterface;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * With the app in front, a second message while the dialog shows goes to the tray, and "Later" puts the first one
 * there too: each notification opens its own resort.
 */
@RunWith(RobolectricTestRunner.class)
public class PushLaterTest {

	@After
	public void tearDown() throws Exception {
		AppRun.stopServer();
	}

	@Test
	public void eachTrayNotificationOpensItsOwnResort() throws Exception {
		MainActivity main = PushRun.startMain("303001", "801001").get();
		PushRun.messagingService().deliver(PushRun.message("Elk", "Elk Ridge: 8\" new snow", "303001"));
		AlertDialog dialog = PushRun.pushDialog(main);
		PushRun.messagingService().deliver(PushRun.message("Wasatch", "Wasatch Peak: 12\" new snow", "801001"));
		assertEquals(1, PushRun.tray().size());

		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		AppRun.waitFor(() -> PushRun.tray().size() == 2, 2000);

		assertEquals(2, PushRun.tray().size());
		for (Notification n : PushRun.tray()) {
			String expected = n.extras.getString(Notification.EXTRA_TITLE).equals("Elk") ? "303001" : "801001";
			assertEquals(expected, PushRun.tap(n).getStringExtra("BUNDLE_PARAM_FCM_PUSH_EXTRA"));
		}
	}
}
