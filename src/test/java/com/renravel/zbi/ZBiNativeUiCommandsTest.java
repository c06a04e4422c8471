/*
 * Drives each NativeUICommand route, plus one PassbookCommand route, through a page in a host
 * screen and checks the native side and the page's answer. Routes that open other screens are
 * checked through the intent the host started, read with getNextStartedActivity. Answers are read
 * by requestId and decoded with Page.payload. A route that does not finish is expected to answer
 * with a JSON error of message and code. The test runs in one order against the content server
 * started by Page.startApp.
 */
package com.renravel.zbi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.widget.VideoView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.renravel.snowreport.AppRun;
import com.renravel.zbi.activities.MicrositeActivity;
import com.renravel.zbi.activities.VideoActivity;
import com.renravel.zbi.utilities.ResourceUtility;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

/** ZBi's NativeUICommand routes (and PassbookCommand) as a page in a host screen calls them. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPageWebView.class)
public class ZBiNativeUiCommandsTest {

	@After
	public void tearDown() throws Exception {
		// Stops the content server even when an assertion failed.
		AppRun.stopServer();
	}

	@Test
	public void pageUsesNativeDialogsLinksAndApps() throws Exception {
		Page.startApp();
		Page page = Page.open();

		// The dialog has two buttons; pressing the negative one below is expected to answer with
		// the second label.
		page.exec("NativeUICommand.showDialog", "{\"requestId\":\"d1\",\"title\":\"Fresh snow\",\"body\":\"Save this report?\",\"buttons\":[\"Save\",\"Later\"]}");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Fresh snow", shadowOf(dialog).getTitle());
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		assertEquals("{\"pressedButtonLabel\":\"Later\"}", Page.payload(page.answer("d1", 5000)));
		// closing a dialog with back answers that the user aborted
		page.exec("NativeUICommand.showDialog", "{\"requestId\":\"d3\",\"title\":\"Back\",\"body\":\"Hi\",\"buttons\":[\"OK\"]}");
		// Cancelling stands for the back key; the answer is expected to be the user-aborted error,
		// code 2.
		ShadowAlertDialog.getLatestAlertDialog().cancel();
		assertEquals(JsonParser.parseString("{\"message\":\"User aborted action\",\"code\":2}"), JsonParser.parseString(Page.payload(page.answer("d3", 5000))));
		// The first dialog still has exactly one answer after a later dialog was cancelled.
		assertEquals(1, page.answers("d1").size());
		// With no body the dialog is not shown, and the page is expected to get the
		// missing-parameter error, code 7.
		page.exec("NativeUICommand.showDialog", "{\"requestId\":\"d2\",\"title\":\"No body\",\"buttons\":[\"OK\"]}");
		assertEquals(JsonParser.parseString("{\"message\":\"Missing or empty parameter\",\"code\":7}"), JsonParser.parseString(Page.payload(page.answer("d2", 5000))));

		// The answer payload is the fetched body as text, including its trailing newline.
		page.exec("NativeUICommand.getURL", "{\"requestId\":\"u1\",\"url\":\"http://127.0.0.1:8765/ping\"}");
		assertEquals("ok\n", Page.payload(page.answer("u1", 10000)));
		page.exec("NativeUICommand.getURL", "{\"requestId\":\"u2\",\"url\":\"http://127.0.0.1:8765/no-such-page\"}");
		assertNotNull(page.answer("u2", 10000));
		// Waits a fixed 500 ms, because the condition is never true, so a late second answer would
		// be counted below.
		AppRun.waitFor(() -> false, 500);
		List<String> failed = page.answers("u2");
		// A page the server does not have must give one answer only, the generic error with code
		// 1.
		assertEquals("one answer, the error: " + failed, 1, failed.size());
		assertEquals(JsonParser.parseString("{\"message\":\"Unknown error\",\"code\":1}"), JsonParser.parseString(Page.payload(failed.get(0))));

		// The number and the percent-encoded body of the sms link are expected as intent extras,
		// with %20 decoded to a space.
		page.exec("NativeUICommand.openExternalLink", "{\"requestId\":\"l1\",\"url\":\"sms:5551234?body=Powder%20day\"}");
		Intent sms = shadowOf(page.host).getNextStartedActivity();
		assertEquals("5551234", sms.getStringExtra("address"));
		assertEquals("Powder day", sms.getStringExtra("sms_body"));
		// A route with no result is answered with the literal null.
		assertEquals("null", Page.payload(page.answer("l1", 5000)));
		// no route for a relative link: it opens in the microsite browser
		page.exec("NativeUICommand.openExternalLink", "{\"requestId\":\"l2\",\"url\":\"showcase/\"}");
		Intent browser = shadowOf(page.host).getNextStartedActivity();
		assertEquals(MicrositeActivity.class.getName(), browser.getComponent().getClassName());
		// The host is sent to the background before the microsite screen runs, as when one screen
		// opens over another, and comes back after it finishes.
		page.leave();
		MicrositeActivity microsite = AppRun.launch(browser);
		WebView micrositeView = microsite.findViewById(ResourceUtility.getIdByName(microsite, "com_renravel_zbi_micrositeWebview"));
		assertEquals("showcase/", shadowOf(micrositeView).getLastLoadedUrl());
		microsite.finish();
		page.comeBack();

		page.exec("NativeUICommand.playVideo", "{\"requestId\":\"v1\",\"url\":\"http://127.0.0.1:8765/run.mp4\"}");
		Intent video = shadowOf(page.host).getNextStartedActivity();
		// The video route is answered before the player screen is even launched.
		assertEquals("null", Page.payload(page.answer("v1", 5000)));
		VideoActivity player = AppRun.launch(video);
		VideoView view = player.findViewById(ResourceUtility.getIdByName(player, "com_renravel_zbi_videoPlayer"));
		// Waits up to 10 s for the player's VideoView to get the requested URI.
		assertTrue(AppRun.waitFor(() -> "http://127.0.0.1:8765/run.mp4".equals(shadowOf(view).getVideoURIString()), 10000));

		// For this package the Google store link is expected to be opened.
		page.exec("NativeUICommand.launchAppOrViewInStore", "{\"requestId\":\"a1\",\"Google\":{\"packageName\":\"com.example.trailmaps\",\"storeKey\":\"market://details?id=com.example.trailmaps\"},\"Amazon\":{\"packageName\":\"com.example.trailmaps\",\"storeKey\":\"amzn://apps/android?p=com.example.trailmaps\"}}");
		assertEquals(Uri.parse("market://details?id=com.example.trailmaps"), shadowOf(page.host).getNextStartedActivity().getData());
		assertEquals("null", Page.payload(page.answer("a1", 5000)));
		// For this package a launcher-category intent is expected, which opens the app instead of
		// a store page.
		page.exec("NativeUICommand.launchAppOrViewInStore", "{\"requestId\":\"a2\",\"Google\":{\"packageName\":\"com.renravel.snowreport\",\"storeKey\":\"market://details?id=com.renravel.snowreport\"},\"Amazon\":{\"packageName\":\"com.renravel.snowreport\"}}");
		assertTrue(shadowOf(page.host).getNextStartedActivity().hasCategory(Intent.CATEGORY_LAUNCHER));

		// The start time and its -0700 offset give the beginTime extra in epoch milliseconds; a
		// weekly recurrence with interval 1 becomes the rrule string FREQ=WEEKLY;INTERVAL=1.
		page.exec("NativeUICommand.createCalendarEvent", "{\"requestId\":\"c1\",\"event\":{\"start\":\"2025-01-10T09:00-0700\",\"end\":\"2025-01-10T16:00-0700\",\"summary\":\"Ski day\",\"location\":\"Alta\",\"recurrence\":{\"frequency\":\"weekly\",\"interval\":1}}}");
		Intent event = shadowOf(page.host).getNextStartedActivity();
		assertEquals(Intent.ACTION_EDIT, event.getAction());
		assertEquals(1736524800000L, event.getLongExtra("beginTime", 0));
		assertEquals("Ski day", event.getStringExtra("title"));
		assertEquals("FREQ=WEEKLY;INTERVAL=1", event.getStringExtra("rrule"));
		assertEquals("null", Page.payload(page.answer("c1", 5000)));

		page.exec("NativeUICommand.sendEmail", "{\"requestId\":\"e1\",\"recipients\":[\"patrol@alta.example\",\"info@alta.example\"],\"subject\":\"Conditions\",\"body\":\"<b>Deep</b>\"}");
		// The email intent is expected to be wrapped in a chooser, carried under EXTRA_INTENT.
		Intent email = shadowOf(page.host).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertArrayEquals(new String[] {"patrol@alta.example", "info@alta.example"}, email.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertEquals("Conditions", email.getStringExtra(Intent.EXTRA_SUBJECT));
		page.exec("NativeUICommand.sendSMS", "{\"requestId\":\"s1\",\"recipients\":[\"5551234\",\"5554321\"],\"body\":\"Meet at the lift\"}");
		// The SMS recipients are joined with a semicolon after each one, so two recipients end
		// with a semicolon.
		assertEquals("5551234;5554321;", shadowOf(page.host).getNextStartedActivity().getStringExtra("address"));
		assertEquals("null", Page.payload(page.answer("s1", 5000)));

		// Each of these routes is expected to answer code 6. The requestId is the command with its
		// dot replaced, so PassbookCommand.addPass becomes PassbookCommand-addPass.
		for (String cmd : new String[] {"NativeUICommand.playAudio", "NativeUICommand.shareWithDetails", "PassbookCommand.addPass"}) {
			page.exec(cmd, "{\"requestId\":\"" + cmd.replace('.', '-') + "\"}");
			JsonObject error = JsonParser.parseString(Page.payload(page.answer(cmd.replace('.', '-'), 5000))).getAsJsonObject();
			assertEquals(cmd, 6, error.get("code").getAsInt());
		}
	}
}
