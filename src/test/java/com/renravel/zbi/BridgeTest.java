/*
 * Runs one host screen through the page bridge as page script would use it. The test starts the
 * app, opens a Page and plays the page-finished event, which should trigger the device-info and
 * queue-ready handshake. It then sends debug-console calls, two failing commands, a good command
 * and background and foreground changes. Each Page.received call returns only URLs loaded since
 * the previous call, so every assertion sees just what its own steps produced. ShadowLog is
 * cleared first, so the log helpers see only entries from this test.
 */
package com.renravel.zbi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.renravel.snowreport.AppRun;
import com.renravel.zbi.webplayer.command.CommandNotFoundException;
import com.renravel.zbi.webplayer.command.MissingArgumentException;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;

/** The page's bridge in a host screen: the page load handshake, the debug console, and commands that fail. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPageWebView.class)
public class BridgeTest {
	/**
	 * This is the URL the host loads once it has handled a command, letting the page's queue send
	 * the next one; the test counts how often it arrives.
	 */
	private static final String QUEUE_READY = "javascript:try{Api.queueReady();}catch(e){ console.log('Error executing resetWebQueue: ' + e);}";

	@After
	public void tearDown() throws Exception {
		// Runs after the test even if an assertion failed, so the server started by Page.startApp
		// does not stay up.
		AppRun.stopServer();
	}

	@Test
	public void pageLoadDebugConsoleAndFailedCommands() throws Exception {
		Page.startApp();
		Page page = Page.open();
		assertTrue("the host shows its home page", shadowOf(page.webView).getLastLoadDataWithBaseURL().data.contains("<h1>Bundled</h1>"));
		// Drains the URLs loaded while the screen opened, so the handshake check below sees only
		// what onPageFinished triggers.
		page.received();
		ShadowLog.clear();

		// the WebView tells its client the page finished loading
		shadowOf(page.webView).getWebViewClient().onPageFinished(page.webView, shadowOf(page.webView).getLastLoadDataWithBaseURL().baseUrl);
		// Expects exactly two URLs in this order: the device info first, then the queue release.
		assertEquals(Arrays.asList("javascript:try{DeviceInfo = { available : true };}catch(e){console.log('Error executing sendDeviceInfo: ' + e);}", QUEUE_READY),
				page.received());

		page.exec("DebugConsoleCommand.log", "{\"args\":[\"page says\",1]}");
		page.exec("DebugConsoleCommand.error", "{\"args\":[\"page failed\"]}");
		// The number 1 from the page's arguments is expected in the log as 1.0.
		assertTrue(logged("Log", "Log: [\"page says\",1.0]"));
		assertTrue(logged("Error", "Error: [\"page failed\"]"));

		// This call has no requestId; the assertion below expects it to fail with
		// MissingArgumentException, not to be answered.
		page.exec("DataCommand.getRootItem", "{}");
		page.exec("NoSuchCommand.run", "{\"requestId\":\"r1\"}");
		// The exceptions are found through the WebClientBridge log entries that carry them, via
		// thrown.
		assertTrue("a missing requestId ends in MissingArgumentException", thrown(MissingArgumentException.class));
		assertTrue("an unknown command ends in CommandNotFoundException", thrown(CommandNotFoundException.class));
		// no answer to either, and after each of the four commands the page's queue goes on
		assertEquals(Arrays.asList(QUEUE_READY, QUEUE_READY, QUEUE_READY, QUEUE_READY), page.received());

		// A valid command still works after the two failures, so they left the bridge usable.
		page.exec("DataCommand.getRootItem", "{\"requestId\":\"r2\"}");
		String answer = page.answer("r2", 5000);
		assertNotNull("the next command answers", answer);
		// The decoded payload is also the failure message, so a failed check shows what the page
		// got.
		assertTrue(Page.payload(answer), Page.payload(answer).contains("\"title\":\"Snow Report\""));

		// the page hears when its screen goes to the background and comes back
		page.received();
		// Pauses and stops the host; the page is expected to receive exactly one fireBackground
		// call.
		page.leave();
		assertEquals(Arrays.asList("javascript:try{Api.fireBackground();}catch(e){ console.log('Error executing fireBackground: ' + e);}"), page.received());
		// Restarting and resuming should bring exactly one fireForeground call.
		page.comeBack();
		assertEquals(Arrays.asList("javascript:try{Api.fireForeground();}catch(e){ console.log('Error executing fireForeground: ' + e);}"), page.received());
	}

	/**
	 * True on the first entry under the tag whose message equals msg exactly; false when none
	 * match or the tag has no entries.
	 */
	private static boolean logged(String tag, String msg) {
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
			if (item.msg.equals(msg)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Class.isInstance is false for a null throwable, so log entries without an exception never
	 * match; subclasses of type do match.
	 */
	private static boolean thrown(Class<?> type) {
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("WebClientBridge")) {
			if (type.isInstance(item.throwable)) {
				return true;
			}
		}
		return false;
	}
}
