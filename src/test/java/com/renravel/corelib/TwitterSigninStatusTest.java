/*
 * Drives the Twitter settings screen under Robolectric through a declined sign-in, a sign-in, a
 * reopen and a sign-out, reading the status text after each step. open launches a fresh screen
 * each time, signInScreen taps the Twitter button and launches the activity that tap started, and
 * status reads the signinstatus TextView. TwitterUser.answer plays the user's choice on that
 * sign-in screen, and TwitterUser.state keeps every sign-in attempt, which the test compares as
 * JSON.
 */
package com.renravel.corelib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.widget.TextView;

import com.google.gson.JsonParser;
import com.renravel.settings.TwitterSigninStatusActivity;
import com.renravel.snowreport.AppRun;
import com.renravel.social.StandIns;
import com.renravel.social.TwitterUser;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The Twitter settings screen signs the user in and out through TwitterHelper, against the Twitter API stand-in. */
@RunWith(RobolectricTestRunner.class)
public class TwitterSigninStatusTest {

	@After
	public void tearDown() throws Exception {
		// Runs even when the test fails, so the service started in the test does not stay up into
		// later tests.
		StandIns.stopAll();
	}

	@Test
	public void signInDeclineAndSignOut() throws Exception {
		// Started before any screen opens, so every step of the test runs against it.
		StandIns.start(StandIns.TWITTER);
		TwitterSigninStatusActivity settings = open();
		assertEquals("You are not logged in to Twitter", status(settings));

		// the user declines on the sign-in page: still signed out
		Activity signIn = signInScreen(settings);
		// A null name and password mean the user declines: the sign-in screen must finish and the
		// status must stay signed out.
		TwitterUser.answer(signIn, null, null);
		assertTrue(signIn.isFinishing());
		assertEquals("You are not logged in to Twitter", status(settings));

		// The second attempt starts from a newly launched settings screen; the sign-ins list
		// checked below then holds both attempts.
		settings = open();
		signIn = signInScreen(settings);
		TwitterUser.answer(signIn, "snowfan", "let-it-snow");
		// The lambda needs an effectively final variable, and settings is reassigned later, so it
		// is copied here first.
		TwitterSigninStatusActivity signedIn = settings;
		// The signed-in status arrives later; this waits up to 10000 ms for the name to appear
		// before the full text is asserted.
		AppRun.waitFor(() -> status(signedIn).endsWith("snowfan"), 10000);
		assertEquals("You are logged in to Twitter as snowfan", status(settings));
		Drawable behind = settings.findViewById(R.id.signinstatus).getBackground();
		// Color.luminance runs from 0 to 1, so above 0.5 counts as light; a background that is not
		// a plain ColorDrawable fails the check.
		assertTrue("the dark message stands on a light background", behind instanceof ColorDrawable && Color.luminance(((ColorDrawable) behind).getColor()) > 0.5f);
		// The attempts in order: the declined one with a null user, then snowfan's.
		assertEquals(JsonParser.parseString("[{\"user\":null,\"declined\":true},{\"user\":\"snowfan\",\"declined\":false}]"),
				TwitterUser.state().getAsJsonArray("signins"));

		// the sign-in is kept: the screen opened again knows the user
		settings = open();
		// Same copy for the lambda; the reopened screen must show the kept user without signing in
		// again.
		TwitterSigninStatusActivity reopened = settings;
		AppRun.waitFor(() -> status(reopened).endsWith("snowfan"), 10000);
		assertEquals("You are logged in to Twitter as snowfan", status(settings));

		// With a user signed in the same button signs out, and the status changes at once, with no
		// wait.
		settings.findViewById(R.id.twitterbutton).performClick();
		assertEquals("You are not logged in to Twitter", status(settings));
		// A newly opened screen must also show signed out, so the sign-out is kept and not only
		// shown.
		assertEquals("You are not logged in to Twitter", status(open()));
	}

	private static TwitterSigninStatusActivity open() throws Exception {
		TwitterSigninStatusActivity screen = AppRun.launch(new Intent(RuntimeEnvironment.getApplication(), TwitterSigninStatusActivity.class));
		AppRun.waitFor(() -> true, 0);
		return screen;
	}

	/** Taps "sign in" on the settings screen and opens the sign-in screen it starts. */
	private static Activity signInScreen(TwitterSigninStatusActivity settings) throws Exception {
		settings.findViewById(R.id.twitterbutton).performClick();
		// Turns the intent the tap started into a running activity, waiting up to 10000 ms for
		// that intent.
		return AppRun.launch(AppRun.waitForStartedActivity(settings, 10000));
	}

	private static String status(Activity settings) {
		return ((TextView) settings.findViewById(R.id.signinstatus)).getText().toString();
	}
}
