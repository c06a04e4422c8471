/*
 * Checks the photo chooser from the page's request to its answer. The page asks for a PNG, the
 * user picks a rotated gallery photo, and the answer's base64 imageData must decode to an upright,
 * smaller PNG. Afterwards the chooser must be finishing and the user's file must remain.
 */
package com.renravel.zbi.commands;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.util.Base64;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.renravel.snowreport.AppRun;
import com.renravel.zbi.Page;
import com.renravel.zbi.ShadowPageWebView;
import com.renravel.zbi.commands.photoupload.ChoosePhoto;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/** The page asks for a photo: the user picks one in the gallery, the page gets it resized, upright and encoded. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPageWebView.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChoosePhotoTest {

	@After
	public void tearDown() throws Exception {
		// Stops the content server even when an assertion failed.
		AppRun.stopServer();
	}

	@Test
	public void pickedPhotoComesBackUprightInTheAskedFormat() throws Exception {
		Page.startApp();
		Page page = Page.open();
		GalleryProvider.install();
		// taken with the phone turned: stored 1600x1200, to be shown turned by 90 degrees
		File photo = Photos.userPhoto("turned.jpg", 1600, 1200, ExifInterface.ORIENTATION_ROTATE_90);

		// The requested format decides the encoding; the answer is expected to report png.
		page.exec("PhotoUploadCommand.choosePhoto", "{\"requestId\":\"c1\",\"format\":\"PNG\"}");
		ChoosePhoto.ChooserActivity screen = AppRun.launch(shadowOf(page.host).getNextStartedActivity());
		Photos.pick(screen, photo);
		// Waits up to 30 s for the resized and encoded answer.
		JsonObject answer = JsonParser.parseString(Page.payload(page.answer("c1", 30000))).getAsJsonObject();

		BitmapFactory.Options image = Photos.size(Base64.decode(answer.get("imageData").getAsString(), Base64.DEFAULT));
		assertEquals("image/png", image.outMimeType);
		assertEquals("png", answer.get("format").getAsString());
		// The stored 1600x1200 turned by 90 degrees is 1200x1600 upright; the expected 600x800
		// keeps that upright shape at half the size.
		assertEquals(600, image.outWidth);
		assertEquals(800, image.outHeight);
		assertTrue(screen.isFinishing());
		// Runs the screen's finalize so any cleanup it does has happened before the photo file is
		// checked.
		screen.finalize();
		assertTrue("the user's own photo is kept", photo.exists());
	}
}
