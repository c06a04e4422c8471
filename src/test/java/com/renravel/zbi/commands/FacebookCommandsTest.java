package com.renravel.zbi.commands;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.renravel.snowreport.AppRun;
import com.renravel.zbi.Page;
import com.renravel.zbi.ShadowPageWebView;
import com.renravel.zbi.activities.FacebookActivity;
import com.renravel.zbi.utilities.ResourceUtility;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The page's Facebook routes: each is queued, handled by the Facebook screen, and answered, and the next one
 * starts. Facebook is a sign-in service; its SDK stand-in has no user signed in and its login answers "cancelled".
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPageWebView.class)
public class FacebookCommandsTest {
	private static final JsonElement USER_ABORTED = JsonParser.parseString("{\"message\":\"User aborted action\",\"code\":2}");

	@After
	public void tearDown() throws Exception {
		AppRun.stopServer();
	}

	@Test
	public void queuedActionsAreEachAnswered() throws Exception {
		Page.startApp();
		Page page = Page.open();

		page.exec("OneTouchSocialCommand.facebookShare", "{\"requestId\":\"s1\",\"status\":\"Powder day!\",\"title\":\"Powder day at Alta\",\"url\":\"http://127.0.0.1:8765/news/alta\"}");
		FacebookActivity share = facebookScreen(page);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Share on Facebook", shadowOf(dialog).getTitle());
		assertEquals("Powder day!", ((EditText) dialog.findViewById(ResourceUtility.getIdByName(share, "com_renravel_zbi_facebook_share_text"))).getText().toString());

		// a second action waits for the first
		page.exec("OneTouchSocialCommand.facebookRequestLikes", "{\"requestId\":\"l1\",\"facebookId\":\"10150\"}");
		assertNull(shadowOf(page.host).getNextStartedActivity());

		// sharing needs the user signed in; the sign-in is cancelled
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals(USER_ABORTED, JsonParser.parseString(Page.payload(page.answer("s1", 5000))));
		assertTrue(share.isFinishing());

		FacebookActivity likes = facebookScreen(page);
		assertEquals(USER_ABORTED, JsonParser.parseString(Page.payload(page.answer("l1", 5000))));
		assertTrue(likes.isFinishing());

		// the queue is free again: the next action starts at once, and a missing parameter is answered as such
		page.exec("OneTouchSocialCommand.facebookCreateComment", "{\"requestId\":\"c1\",\"facebookId\":\"10150\"}");
		FacebookActivity comment = facebookScreen(page);
		assertEquals(JsonParser.parseString("{\"message\":\"Missing or empty parameter\",\"code\":7}"), JsonParser.parseString(Page.payload(page.answer("c1", 5000))));
		assertTrue(comment.isFinishing());

		// the user cancels a share
		page.exec("OneTouchSocialCommand.facebookShare", "{\"requestId\":\"s2\",\"status\":\"Again\"}");
		FacebookActivity again = facebookScreen(page);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		assertEquals(USER_ABORTED, JsonParser.parseString(Page.payload(page.answer("s2", 5000))));
		assertTrue(again.isFinishing());

		// the user backs out of a share dialog; a later finish of that screen (a graph answer after a
		// back press) does not start a second queued action beside the first
		page.exec("OneTouchSocialCommand.facebookShare", "{\"requestId\":\"s3\",\"status\":\"Once more\"}");
		FacebookActivity backedOut = facebookScreen(page);
		page.exec("OneTouchSocialCommand.facebookRequestLikes", "{\"requestId\":\"l2\",\"facebookId\":\"10150\"}");
		page.exec("OneTouchSocialCommand.facebookRequestLikes", "{\"requestId\":\"l3\",\"facebookId\":\"10150\"}");
		ShadowAlertDialog.getLatestAlertDialog().onBackPressed();
		assertEquals(USER_ABORTED, JsonParser.parseString(Page.payload(page.answer("s3", 5000))));
		assertTrue(backedOut.isFinishing());
		backedOut.finish();
		assertEquals(FacebookActivity.class.getName(), AppRun.waitForStartedActivity(page.host, 5000).getComponent().getClassName());
		assertNull("one action at a time", AppRun.waitForStartedActivity(page.host, 1000));
	}

	/** Opens the Facebook screen the queue started. */
	private static FacebookActivity facebookScreen(Page page) throws Exception {
		Intent next = AppRun.waitForStartedActivity(page.host, 5000);
		assertEquals(FacebookActivity.class.getName(), next.getComponent().getClassName());
		FacebookActivity screen = AppRun.launch(next);
		AppRun.waitFor(() -> true, 0);
		return screen;
	}
}
