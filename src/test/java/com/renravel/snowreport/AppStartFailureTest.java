/*
 * Starts the loading screen with no content server running. The first download fails and there is
 * no database to fall back on, so the loading screen shows an error dialog and never starts the
 * main screen.
 */
package com.renravel.snowreport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.app.Fragment;

import com.renravel.corelib.RenravelDialogFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A first start with the content server down: no database yet, so the loading screen shows its error dialog. */
@RunWith(RobolectricTestRunner.class)
public class AppStartFailureTest {

	@Test
	public void failedFirstDownloadShowsErrorDialog() throws Exception {
		LoadingScreenActivity loading = AppRun.launch(new Intent(RuntimeEnvironment.getApplication(), LoadingScreenActivity.class));
		final Fragment[] dialog = new Fragment[1];
		// Idles the looper for up to 30 s until a fragment tagged "DIALOG" appears. A time-out
		// leaves null, which the next assertion rejects.
		AppRun.waitFor(() -> (dialog[0] = loading.getSupportFragmentManager().findFragmentByTag("DIALOG")) != null, 30000);
		assertTrue("an error dialog shows", dialog[0] instanceof RenravelDialogFragment);
		assertEquals(R.string.dialog_ioe_title, dialog[0].getArguments().getInt("PARAM_TITLE_ID"));
		// The main screen is never started.
		assertEquals(null, org.robolectric.Shadows.shadowOf(loading).getNextStartedActivity());
	}
}
