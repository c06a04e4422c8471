/*
 * Opens the Facebook settings screen and checks its signed-out texts. It then taps the connect
 * button, whose sign-in ends in a cancelled login. The outcome is read from the log, and the
 * status text must stay the signed-out one.
 */
package com.renravel.corelib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import com.renravel.settings.FacebookSigninStatusActivity;
import com.renravel.snowreport.AppRun;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** The Facebook settings screen asks Facebook's sign-in (the SDK stand-in) for the basic profile; the user backs out. */
@RunWith(RobolectricTestRunner.class)
public class FacebookSigninStatusTest {

	@Test
	public void signInIsAskedForAndCancelled() throws Exception {
		FacebookSigninStatusActivity screen = AppRun.launch(new Intent(RuntimeEnvironment.getApplication(), FacebookSigninStatusActivity.class));
		String signedOut = "Sign in to Facebook to share Sporting News NASCAR articles and links with your friends";
		assertEquals(signedOut, ((TextView) screen.findViewById(R.id.signinstatus)).getText().toString());
		assertEquals("Connect with Facebook", ((TextView) screen.findViewById(R.id.facebookbutton)).getText().toString());

		ShadowLog.clear();
		screen.findViewById(R.id.facebookbutton).performClick();
		// The condition never holds, so this call only gives the sign-in 200 ms to answer.
		AppRun.waitFor(() -> false, 200);
		assertTrue("Facebook accepted what the screen asked for, and the user backed out", logged("Facebook::LoginResultListener  User canceled login"));
		// A cancelled sign-in leaves the status text unchanged.
		assertEquals(signedOut, ((TextView) screen.findViewById(R.id.signinstatus)).getText().toString());
	}

	/**
	 * Scans the captured log for an entry whose message is exactly msg; false if there is none.
	 */
	private static boolean logged(String msg) {
		for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
			if (msg.equals(item.msg)) {
				return true;
			}
		}
		return false;
	}
}
