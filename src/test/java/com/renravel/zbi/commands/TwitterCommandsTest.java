/*
 * Runs the page's tweet, follow, unfollow and doesUserFollow commands in one sequence whose order
 * matters. The first tweet opens the sign-in screen because nobody is signed in yet; once the user
 * signs in, the later commands run without that screen. Tweets and follow lists are checked
 * against the service's recorded state read through TwitterUser.state().
 */
package com.renravel.zbi.commands;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;

import com.google.gson.JsonArray;
import com.google.gson.JsonParser;
import com.renravel.snowreport.AppRun;
import com.renravel.social.StandIns;
import com.renravel.social.TwitterUser;
import com.renravel.zbi.Page;
import com.renravel.zbi.ShadowPageWebView;
import com.renravel.zbi.utilities.ResourceUtility;
import com.renravel.zbi.utilities.TwitterUtility;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** The page's OneTouchSocialCommand Twitter routes against the Twitter API stand-in (stubs/twitter-api). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPageWebView.class)
public class TwitterCommandsTest {

	@After
	public void tearDown() throws Exception {
		StandIns.stopAll();
		AppRun.stopServer();
	}

	@Test
	public void signInTweetFollowAndUnfollow() throws Exception {
		StandIns.start(StandIns.TWITTER);
		Page.startApp();
		Page page = Page.open();

		page.exec("OneTouchSocialCommand.twitterTweet", "{\"requestId\":\"t1\",\"body\":\"Fresh powder at Alta\",\"url\":\"http://127.0.0.1:8765/news/alta\"}");
		// Waits up to 10 seconds for the first activity the app starts.
		Intent signIn = AppRun.waitForStartedActivity(page.host, 10000);
		assertEquals("not signed in yet: the sign-in screen opens", TwitterUtility.TwitterActivity.class.getName(), signIn.getComponent().getClassName());
		Activity screen = AppRun.launch(signIn);
		// Signs in with these credentials; the answer to t1 arrives only after this.
		TwitterUser.answer(screen, "snowfan", "let-it-snow");
		// A null payload means success; the tweet itself is sent only from the dialog.
		assertEquals("the tweet dialog is open", "null", Page.payload(page.answer("t1", 10000)));
		assertTrue(screen.isFinishing());

		Dialog dialog = ShadowDialog.getLatestDialog();
		EditText text = dialog.findViewById(ResourceUtility.getIdByName(page.host, "com_renravel_zbi_tweet_text"));
		// The dialog text is the body, one space, then the url.
		assertEquals("Fresh powder at Alta http://127.0.0.1:8765/news/alta", text.getText().toString());
		dialog.findViewById(ResourceUtility.getIdByName(page.host, "com_renravel_zbi_tweet_send")).performClick();
		// Polls the recorded tweets, since the send does not finish within the click.
		AppRun.waitFor(() -> TwitterUser.state().getAsJsonArray("tweets").size() > 0, 10000);
		assertEquals(JsonParser.parseString("[{\"user\":\"snowfan\",\"text\":\"Fresh powder at Alta http://127.0.0.1:8765/news/alta\",\"media\":0}]"),
				TwitterUser.state().getAsJsonArray("tweets"));

		page.exec("OneTouchSocialCommand.follow", "{\"requestId\":\"f1\",\"screenName\":\"SnowReportApp\"}");
		assertEquals("null", Page.payload(page.answer("f1", 10000)));
		// The signed-in user already follows skipatrol, and SnowReportApp comes first in the
		// recorded list.
		assertEquals(JsonParser.parseString("[\"SnowReportApp\",\"skipatrol\"]"), following());
		page.exec("OneTouchSocialCommand.doesUserFollow", "{\"requestId\":\"d1\",\"screenName\":\"SnowReportApp\"}");
		assertEquals("{\"isFollowing\":true}", Page.payload(page.answer("d1", 10000)));

		page.exec("OneTouchSocialCommand.unfollow", "{\"requestId\":\"u1\",\"screenName\":\"SnowReportApp\"}");
		assertEquals("null", Page.payload(page.answer("u1", 10000)));
		// Unfollowing removes only that name.
		assertEquals(JsonParser.parseString("[\"skipatrol\"]"), following());
		page.exec("OneTouchSocialCommand.doesUserFollow", "{\"requestId\":\"d2\",\"screenName\":\"SnowReportApp\"}");
		assertEquals("{\"isFollowing\":false}", Page.payload(page.answer("d2", 10000)));
	}

	/**
	 * The names the signed-in user follows, keyed by that user's name in the service state.
	 */
	private static JsonArray following() throws Exception {
		return TwitterUser.state().getAsJsonObject("follows").getAsJsonArray("snowfan");
	}
}
