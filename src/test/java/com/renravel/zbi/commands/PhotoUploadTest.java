/*
 * Runs one ordered upload test on one app and page. A 1600x1200 JPEG is written to Pictures,
 * picked through the photo screen and uploaded. The stored result is checked for its size and for
 * the copy echoed to the page. The same file's bytes are then uploaded raw through uploadData, and
 * the returned URL goes to storePicture, which must write an identical copy beside the photo.
 */
package com.renravel.zbi.commands;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.util.Base64;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.renravel.snowreport.AppRun;
import com.renravel.social.StandIns;
import com.renravel.zbi.Config;
import com.renravel.zbi.Page;
import com.renravel.zbi.ShadowPageWebView;
import com.renravel.zbi.ZBi;
import com.renravel.zbi.commands.photoupload.UploadPhoto;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.file.Files;

/** The page uploads a photo the user picks, and raw image data, to the stand-in upload service, and stores a picture. */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(shadows = ShadowPageWebView.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoUploadTest {
	/**
	 * Shared with PhotoUploadErrorsTest; the port is the upload service's constant.
	 */
	static final String UPLOAD_URL = "http://127.0.0.1:" + StandIns.UPLOAD + "/uploadservice/media/upload";

	@After
	public void tearDown() throws Exception {
		StandIns.stopAll();
		AppRun.stopServer();
	}

	@Test
	public void pickedPhotoIsResizedAndUploaded() throws Exception {
		StandIns.start(StandIns.UPLOAD);
		Page.startApp();
		Page page = Page.open();
		GalleryProvider.install();
		ZBi.getInstance().getConfig().setProperty(Config.Property.PhotoUploadUrl, UPLOAD_URL);
		// Normal orientation, so no rotation affects the expected size below.
		File photo = Photos.userPhoto("alta.jpg", 1600, 1200, ExifInterface.ORIENTATION_NORMAL);

		page.exec("PhotoUploadCommand.uploadPhoto", "{\"requestId\":\"u1\",\"group\":\"powder-days\"}");
		UploadPhoto.UploadActivity screen = AppRun.launch(shadowOf(page.host).getNextStartedActivity());
		// Answers the source dialog and returns the photo's gallery URI to the screen.
		Photos.pick(screen, photo);
		JsonObject answer = JsonParser.parseString(Page.payload(page.answer("u1", 30000))).getAsJsonObject();

		// Fetches the bytes the service stored under the URL in the answer.
		byte[] stored = StandIns.getBytes(answer.get("url").getAsString());
		BitmapFactory.Options size = Photos.size(stored);
		assertEquals("image/jpeg", size.outMimeType);
		// The 1600x1200 photo comes back as 800x600, half in each dimension with the aspect ratio
		// kept.
		assertEquals(800, size.outWidth);
		assertEquals(600, size.outHeight);
		// imageData is base64 of exactly the stored bytes.
		assertArrayEquals("the page gets the uploaded image", stored, Base64.decode(answer.get("imageData").getAsString(), Base64.DEFAULT));
		assertTrue(screen.isFinishing());
		// Called directly before checking that the picked file is still on disk.
		screen.finalize();
		assertTrue("the user's own photo is kept", photo.exists());

		byte[] jpeg = Files.readAllBytes(photo.toPath());
		page.exec("PhotoUploadCommand.uploadData", "{\"requestId\":\"d1\",\"group\":\"powder-days\",\"mimeType\":\"image/jpeg\",\"base64Data\":\""
				+ Base64.encodeToString(jpeg, Base64.NO_WRAP) + "\"}");
		String url = JsonParser.parseString(Page.payload(page.answer("d1", 30000))).getAsJsonObject().get("url").getAsString();
		// Raw data is stored byte for byte, unlike the picked photo, which was resized.
		assertArrayEquals(jpeg, StandIns.getBytes(url));

		// the page keeps the uploaded photo in the user's Pictures
		page.exec("PhotoUploadCommand.storePicture", "{\"requestId\":\"p1\",\"url\":\"" + url + "\"}");
		assertEquals("null", Page.payload(page.answer("p1", 30000)));
		// Matches only picture-*.jpg names, so alta.jpg itself is not counted.
		File[] saved = photo.getParentFile().listFiles((dir, name) -> name.startsWith("picture-") && name.endsWith(".jpg"));
		// One storePicture call saves exactly one file.
		assertEquals(1, saved.length);
		assertArrayEquals(jpeg, Files.readAllBytes(saved[0].toPath()));
	}
}
