/*
 * Opens the settings screen through the app's normal start and checks two rows. Send feedback
 * starts a chooser wrapping an ACTION_SEND mail whose subject holds the installed version name and
 * whose body lists the device and Android release. About either starts ContentHubActivity or shows
 * a new error dialog with a non-empty message, and the test accepts either outcome.
 */
package com.renravel.snowreport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Build;
import android.widget.TextView;

import com.renravel.zbim.ContentHubActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The settings rows "Send feedback" (a mail from the config's SendFeedback) and "About" (the ZBiM content hub). */
@RunWith(RobolectricTestRunner.class)
public class SettingsMailAndAboutTest {

	@After
	public void tearDown() throws Exception {
		AppRun.stopServer();
	}

	@Test
	public void feedbackMailAndAbout() throws Exception {
		SettingsActivity settings = SettingsTest.openSettings();
		settings.findViewById(R.id.sendFeedback).performClick();
		Intent chooser = shadowOf(settings).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The mail intent travels inside the chooser as its EXTRA_INTENT.
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("feedback@snowreport.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		// The version is read from the package manager, so the expected subject follows whatever
		// version name the build declares.
		String version = settings.getPackageManager().getPackageInfo(settings.getPackageName(), 0).versionName;
		assertEquals("Snow Report " + version + " feedback", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		// The body is two newlines, then manufacturer and model, then the Android release, all
		// taken from Build fields at run time.
		assertEquals("\n\nDevice: " + Build.MANUFACTURER + " " + Build.MODEL + "\nAndroid: " + Build.VERSION.RELEASE,
				mail.getStringExtra(Intent.EXTRA_TEXT));

		// The dialog shown before the click is kept so the error branch can tell a new dialog from
		// an earlier one.
		android.app.Dialog before = ShadowDialog.getLatestDialog();
		settings.findViewById(R.id.aboutRenravel).performClick();
		Intent hub = shadowOf(settings).getNextStartedActivity();
		// Both outcomes pass; the printed line records which one this run took.
		if (hub != null) {
			System.out.println("About: content hub started");
			assertEquals(ContentHubActivity.class.getName(), hub.getComponent().getClassName());
		} else {
			System.out.println("About: error dialog");
			AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
			assertTrue("neither the content hub nor an error dialog", dialog != null && dialog != before);
			assertTrue(dialog.isShowing());
			assertFalse(((TextView) dialog.findViewById(android.R.id.message)).getText().toString().isEmpty());
		}
	}
}
