/*
 * Builds a dialog with RenravelDialogFragment's two-argument newInstance and shows it in a bare
 * FragmentActivity. The title comes from a string resource and the message is given as text. The
 * dialog gets OK and Cancel buttons. Tapping OK closes it and starts no other screen.
 */
package com.renravel.corelib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** A plain message dialog from the fragment's short factory: OK and Cancel, both only closing it. */
@RunWith(RobolectricTestRunner.class)
public class RenravelDialogFragmentTest {

	@Test
	public void messageWithDefaultButtons() {
		FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		RenravelDialogFragment f = RenravelDialogFragment.newInstance(R.string.dialog_ioe_title, "The snow report could not be loaded.");
		f.show(activity.getSupportFragmentManager(), "DIALOG");
		// show only queues a fragment transaction; running it now creates the dialog that
		// getDialog returns.
		activity.getSupportFragmentManager().executePendingTransactions();
		AlertDialog dialog = (AlertDialog) f.getDialog();

		assertEquals(activity.getString(R.string.dialog_ioe_title), shadowOf(dialog).getTitle().toString());
		assertEquals("The snow report could not be loaded.", shadowOf(dialog).getMessage().toString());
		assertEquals("OK", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		assertEquals("Cancel", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());

		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the main looper's pending work so the dismissal triggered by the click takes effect
		// before the check.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(dialog.isShowing());
		// OK only closes the dialog; no screen is started.
		assertNull("nothing started", shadowOf(activity).getNextStartedActivity());
	}
}
