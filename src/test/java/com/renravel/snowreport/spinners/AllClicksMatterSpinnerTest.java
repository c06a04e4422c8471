/*
 * Checks that AllClicksMatterSpinner reports every pick, including a repeat of the item already
 * selected, which a plain Spinner does not report. The test builds a dialog-mode spinner in an
 * activity and attaches a listener that appends each reported item to picked. It then drives the
 * spinner through pick, which opens the dialog and taps a row, and compares the recorded order at
 * the end.
 */
package com.renravel.snowreport.spinners;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** A spinner whose every pick is reported, also a second pick of the item already chosen. */
@RunWith(RobolectricTestRunner.class)
public class AllClicksMatterSpinnerTest {

	/**
	 * Filled by the listener in call order; a "nothing" entry would mean onNothingSelected ran, so
	 * the final string also shows it never did.
	 */
	final List<String> picked = new ArrayList<String>();

	/** The user opens the spinner's list and taps an item. */
	void pick(AllClicksMatterSpinner spinner, int position) {
		// In dialog mode the click opens an AlertDialog, which getLatestDialog then returns.
		spinner.performClick();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		ListView items = dialog.getListView();
		// The item click needs a row view, so one is built from the list's adapter for that
		// position.
		items.performItemClick(items.getAdapter().getView(position, null, items), position, position);
		// Runs the posted selection callbacks, so picked is up to date before the next pick.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void aSecondPickOfTheSameItemIsReported() {
		System.setProperty("robolectric.useRealSpinnerSelection", "true"); // Spinner's own selection reports
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		AllClicksMatterSpinner spinner = new AllClicksMatterSpinner(activity,
				Robolectric.buildAttributeSet().addAttribute(android.R.attr.spinnerMode, "dialog").build());
		spinner.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_item, new String[] {"Fahrenheit", "Celsius"}));
		activity.setContentView(spinner);
		// Any selection from the first layout (position 0) is settled here, before the listener
		// exists, so it never reaches picked.
		shadowOf(Looper.getMainLooper()).idle();
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				picked.add((String) parent.getItemAtPosition(position));
			}
			public void onNothingSelected(AdapterView<?> parent) {
				picked.add("nothing");
			}
		});

		pick(spinner, 1);
		// Celsius is already selected here, so only a spinner that reports every click adds a
		// second "Celsius".
		pick(spinner, 1);
		pick(spinner, 0);
		assertEquals("[Celsius, Celsius, Fahrenheit]", picked.toString());
	}
}
