/*
 * Drives the photo commands through the page in one ordered test. It sends a non-image raw upload,
 * then cancels a gallery pick, then cancels the source dialog, then sends two commands with the
 * network removed. Each command goes through page.exec and its answer is read by requestId. Error
 * answers are compared as parsed JSON built by error(). All steps share the one app, page and
 * upload service started at the top.
 */
package com.renravel.zbi.commands;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.util.Base64;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.renravel.snowreport.AppRun;
import com.renravel.social.StandIns;
import com.renravel.zbi.Config;
import com.renravel.zbi.Page;
import com.renravel.zbi.ShadowPageWebView;
import com.renravel.zbi.ZBi;
import com.renravel.zbi.commands.photoupload.ChoosePhoto;
import com.renravel.zbi.commands.photoupload.UploadPhoto;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.nio.charset.StandardCharsets;

/** The answers the page gets when the upload service refuses, the user backs out, or there is no network. */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(shadows = ShadowPageWebView.class)
public class PhotoUploadErrorsTest {

	@After
	public void tearDown() throws Exception {
		// Runs after every test, even a failing one, stopping the started services and then the
		// app's server.
		StandIns.stopAll();
		AppRun.stopServer();
	}

	@Test
	public void refusedCancelledAndOffline() throws Exception {
		StandIns.start(StandIns.UPLOAD);
		Page.startApp();
		Page page = Page.open();
		// Needed before any gallery pick, because Photos.pick hands the picked file back through
		// this provider.
		GalleryProvider.install();
		// Uses the same upload address as PhotoUploadTest.
		ZBi.getInstance().getConfig().setProperty(Config.Property.PhotoUploadUrl, PhotoUploadTest.UPLOAD_URL);

		// This is valid base64 of plain text, so the data decodes but its bytes are not an image.
		String notAnImage = Base64.encodeToString("just text".getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
		page.exec("PhotoUploadCommand.uploadData", "{\"requestId\":\"r1\",\"group\":\"powder-days\",\"mimeType\":\"text/plain\",\"base64Data\":\"" + notAnImage + "\"}");
		// The refusal comes back as code 1 with the message Unknown error, awaited for up to 30
		// seconds.
		assertEquals("refused", error(1, "Unknown error"), JsonParser.parseString(Page.payload(page.answer("r1", 30000))));
		// The upload service's list is empty, so the refused data was not stored.
		assertEquals("[]", StandIns.get("http://127.0.0.1:" + StandIns.UPLOAD + "/_uploads"));

		page.exec("PhotoUploadCommand.choosePhoto", "{\"requestId\":\"c1\"}");
		// choosePhoto starts the chooser screen, which is launched here so the test can answer it.
		ChoosePhoto.ChooserActivity screen = AppRun.launch(shadowOf(page.host).getNextStartedActivity());
		// Null means the user cancels the gallery.
		Photos.pick(screen, null);
		assertEquals("backed out of the gallery: no photo", "null", Page.payload(page.answer("c1", 5000)));
		assertTrue(screen.isFinishing());

		// the user backs out of the photo source choice
		page.exec("PhotoUploadCommand.uploadPhoto", "{\"requestId\":\"b1\",\"group\":\"powder-days\"}");
		UploadPhoto.UploadActivity upload = AppRun.launch(shadowOf(page.host).getNextStartedActivity());
		// Runs posted main-thread work so the source dialog exists before it is cancelled.
		shadowOf(Looper.getMainLooper()).idle();
		ShadowAlertDialog.getLatestAlertDialog().cancel();
		assertEquals("backed out of the choice: no photo", "null", Page.payload(page.answer("b1", 5000)));
		assertTrue(upload.isFinishing());

		ConnectivityManager connectivity = (ConnectivityManager) page.host.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network info, the app sees no connection.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		// Drains the record of started activities so the check below sees only what the offline
		// command starts.
		while (shadowOf(page.host).getNextStartedActivity() != null) {
			// the screens started so far (the gallery)
		}
		page.exec("PhotoUploadCommand.uploadPhoto", "{\"requestId\":\"n1\",\"group\":\"powder-days\"}");
		assertEquals(error(9, "Network not available"), JsonParser.parseString(Page.payload(page.answer("n1", 5000))));
		// Offline, uploadPhoto answers code 9 and starts no screen at all.
		assertEquals("no photo screen opens", null, shadowOf(page.host).getNextStartedActivity());
		// The same non-image data now gets code 9 rather than code 1, so offline the network error
		// is the answer.
		page.exec("PhotoUploadCommand.uploadData", "{\"requestId\":\"n2\",\"group\":\"powder-days\",\"mimeType\":\"image/jpeg\",\"base64Data\":\"" + notAnImage + "\"}");
		assertEquals(error(9, "Network not available"), JsonParser.parseString(Page.payload(page.answer("n2", 5000))));
	}

	/**
	 * Builds the expected error object; the message is inserted unescaped, so it must contain no
	 * quote or backslash.
	 */
	private static JsonElement error(int code, String message) {
		return JsonParser.parseString("{\"message\":\"" + message + "\",\"code\":" + code + "}");
	}
}
