package com.renravel.zbi.commands;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.media.ExifInterface;
import android.os.Environment;
import android.os.Looper;

import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;

/** The device's part in the photo commands: the user's photos in Pictures, and the gallery that hands one back. */
final class Photos {

	private Photos() {
	}

	/** A camera photo of the user (JPEG, width x height as stored, with the EXIF orientation given) in Pictures. */
	static File userPhoto(String name, int width, int height, int exifOrientation) throws Exception {
		File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		dir.mkdirs();
		File file = new File(dir, name);
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawColor(Color.rgb(40, 90, 160));
		Paint snow = new Paint();
		snow.setColor(Color.WHITE);
		canvas.drawRect(0, height * 2 / 3f, width, height, snow);
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		ExifInterface exif = new ExifInterface(file.getAbsolutePath());
		exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(exifOrientation));
		exif.saveAttributes();
		return file;
	}

	/**
	 * The user answers the photo screen: "choose existing" when it asks for the source, then picks the photo in the
	 * gallery (null: backs out of the gallery). Needs {@link GalleryProvider#install()}.
	 */
	static void pick(Activity screen, File photo) {
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog source = ShadowAlertDialog.getLatestAlertDialog();
		if (source != null && source.isShowing()) {
			shadowOf(source).clickOnItem(1);
		}
		ShadowActivity.IntentForResult gallery = shadowOf(screen).getNextStartedActivityForResult();
		Intent picked = gallery.intent.getParcelableExtra(Intent.EXTRA_INTENT);
		if (!Intent.ACTION_GET_CONTENT.equals(picked.getAction()) || !"image/*".equals(picked.getType())) {
			throw new AssertionError("not a gallery pick: " + picked);
		}
		if (photo == null) {
			shadowOf(screen).receiveResult(gallery.intent, Activity.RESULT_CANCELED, null);
		} else {
			shadowOf(screen).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(GalleryProvider.add(photo)));
		}
	}

	static BitmapFactory.Options size(byte[] image) {
		BitmapFactory.Options o = new BitmapFactory.Options();
		o.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(image, 0, image.length, o);
		return o;
	}
}
