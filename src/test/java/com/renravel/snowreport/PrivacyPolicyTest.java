/*
 * Opens the privacy policy from the settings screen, checks that its text is drawn, then tries
 * both of its buttons. The done button starts MainActivity with FLAG_ACTIVITY_CLEAR_TOP, and the
 * back button finishes the policy screen. The shows helper searches the whole view tree for a
 * drawn TextView whose text is exactly the policy.
 */
package com.renravel.snowreport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The privacy policy opened from the settings: its text shows; back closes it, done returns to the main screen. */
@RunWith(RobolectricTestRunner.class)
public class PrivacyPolicyTest {

	@After
	public void tearDown() throws Exception {
		AppRun.stopServer();
	}

	@Test
	public void policyTextShowsAndBackOrDoneLeave() throws Exception {
		SettingsActivity settings = SettingsTest.openSettings();
		settings.findViewById(R.id.privacyPolicy).performClick();
		PrivacyPolicyActivity policy = AppRun.launch(shadowOf(settings).getNextStartedActivity());
		String text = policy.getString(R.string.privacy_policy_text);
		// The length check keeps a short or empty string from passing by matching some other text.
		assertTrue("the policy text is on screen", text.length() > 100 && shows(policy.getWindow().getDecorView(), text));

		policy.findViewById(R.id.done).performClick();
		Intent home = shadowOf(policy).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
		// Masking out the flag checks for CLEAR_TOP whatever other flags the intent carries.
		assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP);
		policy.findViewById(R.id.back).performClick();
		assertTrue(policy.isFinishing());
	}

	/**
	 * Depth-first search in which a view matches only if it is shown, has a non-zero height and
	 * its text equals the policy exactly.
	 */
	private static boolean shows(View v, String text) {
		if (v instanceof TextView && v.isShown() && v.getHeight() > 0 && ((TextView) v).getText().toString().equals(text)) {
			return true;
		}
		// The instanceof check in the condition ends the loop at once for leaf views.
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			if (shows(((ViewGroup) v).getChildAt(i), text)) {
				return true;
			}
		}
		return false;
	}
}
