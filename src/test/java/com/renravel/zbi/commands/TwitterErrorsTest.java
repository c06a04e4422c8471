/*
 * Checks the error answers of the Twitter commands in one ordered sequence. The user declines
 * sign-in, an unfollow is tried while still signed out, and then every route is sent with the
 * network removed. Answers are compared as parsed JSON, with codes 2, 5 and 9 in that order.
 */
package com.renravel.zbi.commands;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;

import com.google.gson.JsonParser;
import com.renravel.snowreport.AppRun;
import com.renravel.social.StandIns;
import com.renravel.social.TwitterUser;
import com.renravel.zbi.Page;
import com.renravel.zbi.ShadowPageWebView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** The page's Twitter routes when the user declines to sign in, and without a network. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPageWebView.class)
public class TwitterErrorsTest {

	@After
	public void tearDown() throws Exception {
		StandIns.stopAll();
		AppRun.stopServer();
	}

	@Test
	public void declinedSignInAndNoNetwork() throws Exception {
		StandIns.start(StandIns.TWITTER);
		Page.startApp();
		Page page = Page.open();

		page.exec("OneTouchSocialCommand.twitterTweet", "{\"requestId\":\"t1\",\"body\":\"Fresh powder\"}");
		Activity screen = AppRun.launch(AppRun.waitForStartedActivity(page.host, 10000));
		// Null credentials mean the user declines the sign-in screen.
		TwitterUser.answer(screen, null, null);
		assertEquals(JsonParser.parseString("{\"message\":\"User aborted action\",\"code\":2}"), JsonParser.parseString(Page.payload(page.answer("t1", 10000))));
		// The screen may finish after the answer arrives, so this waits up to 5 seconds before
		// asserting it.
		AppRun.waitFor(screen::isFinishing, 5000);
		assertTrue(screen.isFinishing());
		// Declining opens no tweet dialog, and no tweet is recorded.
		assertNull("no tweet dialog", ShadowDialog.getLatestDialog());
		assertEquals(0, TwitterUser.state().getAsJsonArray("tweets").size());

		// not signed in, nothing is unfollowed: no success is reported
		page.exec("OneTouchSocialCommand.unfollow", "{\"requestId\":\"u1\",\"screenName\":\"SnowReportApp\"}");
		assertEquals(JsonParser.parseString("{\"message\":\"Feature is supported but user denied access\",\"code\":5}"), JsonParser.parseString(Page.payload(page.answer("u1", 5000))));

		ConnectivityManager connectivity = (ConnectivityManager) page.host.getSystemService(Context.CONNECTIVITY_SERVICE);
		// From here on, the app sees no active network.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		for (String route : new String[] {"twitterTweet", "follow", "unfollow", "doesUserFollow"}) {
			// One payload carries both screenName and body so that it fits every route; the
			// requestId names the route, for example n-follow.
			page.exec("OneTouchSocialCommand." + route, "{\"requestId\":\"n-" + route + "\",\"screenName\":\"SnowReportApp\",\"body\":\"Offline\"}");
			// The route is the assertion message, so a failure names the command.
			assertEquals(route, JsonParser.parseString("{\"message\":\"Network not available\",\"code\":9}"),
					JsonParser.parseString(Page.payload(page.answer("n-" + route, 5000))));
		}
	}
}
