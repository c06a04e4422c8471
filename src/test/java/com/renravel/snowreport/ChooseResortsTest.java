/*
 * Walks the app's region tree down to the resort picker and checks that checking resorts adds
 * favourites until the limit is reached. Each test starts a local server through AppRun and
 * launches the loading screen, then waits for it to start its next activity before opening the
 * choose screen. Each screen's next intent is taken from Robolectric's record of started
 * activities and launched by hand. The row helper finds a list row by the text of one of its
 * views. The shared FavoritesManager holds the state the assertions read.
 */
package com.renravel.snowreport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.renravel.snowreport.utilities.FavoritesManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Choosing favourites from the region tree of the served database, up to the configured maximum. */
@RunWith(RobolectricTestRunner.class)
public class ChooseResortsTest {

	@After
	public void tearDown() throws Exception {
		// Runs after each test even when an assertion fails, so the server started inside the test
		// is always stopped.
		AppRun.stopServer();
	}

	/** Shows the list's rows and returns the one whose view with that id reads the text. */
	static View row(Activity activity, int list, int id, String text) throws Exception {
		ListView view = activity.findViewById(list);
		// Only rows already laid out as child views are searched, so the wait makes sure the list
		// has drawn some before the scan.
		AppRun.waitFor(() -> view.getChildCount() > 0, 2000);
		StringBuilder seen = new StringBuilder();
		for (int i = 0; i < view.getChildCount(); i++) {
			TextView label = view.getChildAt(i).findViewById(id);
			// contentEquals compares with the CharSequence directly; rows that lack a view with
			// that id are skipped rather than failing.
			if (label != null && text.contentEquals(label.getText())) {
				return view.getChildAt(i);
			}
			// Builds the failure message from every row seen, with "-" for a row without the view,
			// for example "no row Colorado in Utah|-|".
			seen.append(label == null ? "-" : label.getText()).append("|");
		}
		throw new AssertionError("no row " + text + " in " + seen);
	}

	@Test
	public void regionTreeToPickerAddsFavouritesUpToTheMaximum() throws Exception {
		AppRun.startServer();
		LoadingScreenActivity loading = AppRun.launch(new Intent(RuntimeEnvironment.getApplication(), LoadingScreenActivity.class));
		AppRun.waitForStartedActivity(loading, 60000);

		ChooseResortsActivity top = AppRun.launch(new Intent(loading, ChooseResortsActivity.class));
		// A region with subregions opens another ChooseResortsActivity, so the started intent is
		// launched as a second level.
		row(top, R.id.regionList, R.id.regionBtn, "Rocky Mountains").findViewById(R.id.regionBtn).performClick();
		Intent sub = shadowOf(top).getNextStartedActivity();
		assertEquals(ChooseResortsActivity.class.getName(), sub.getComponent().getClassName());
		ChooseResortsActivity rockies = AppRun.launch(sub);
		// getCount reads the adapter, so rows not yet drawn count too; the sub-level has no
		// near-me row, leaving just its two regions.
		assertEquals("Colorado, Utah and no near-me row", 2, ((ListView) rockies.findViewById(R.id.regionList)).getCount());
		row(rockies, R.id.regionList, R.id.regionBtn, "Colorado").findViewById(R.id.regionBtn).performClick();
		Intent pick = shadowOf(rockies).getNextStartedActivity();
		// A region without subregions leads to the picker instead.
		assertEquals(ResortPickerActivity.class.getName(), pick.getComponent().getClassName());

		ResortPickerActivity colorado = AppRun.launch(pick);
		assertEquals(2, ((ListView) colorado.findViewById(R.id.resortList)).getCount());
		CheckBox elk = row(colorado, R.id.resortList, R.id.label, "Elk Ridge").findViewById(R.id.checkbox);
		// Checking the box adds that resort's id and shows the notifications warning as an alert.
		elk.performClick();
		assertTrue(FavoritesManager.getSharedManager().hasResortWithId("303001"));
		assertEquals(colorado.getString(R.string.notifications_warning), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

		// Full up to Resorts/MaxResorts: one more is refused with the code's message and stays unchecked.
		FavoritesManager favourites = FavoritesManager.getSharedManager();
		// Adds ids "900000", "900001", and so on until addResortWithId returns false; the 50 is
		// only a cap. With Elk Ridge already in and the maximum of 10 asserted below, the first
		// nine calls succeed, the tenth is refused, and the loop stops.
		for (int i = 0; i < 50 && favourites.addResortWithId("90000" + i); i++) {
		}
		CheckBox silver = row(colorado, R.id.resortList, R.id.label, "Silver Basin").findViewById(R.id.checkbox);
		silver.performClick();
		// A refused add leaves the box unchecked and does not record the id.
		assertFalse(silver.isChecked());
		assertFalse(favourites.hasResortWithId("303002"));
		assertEquals(10, favourites.getNumberOfResorts());
		assertEquals(colorado.getString(R.string.maximum_favorites_warning), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}
}
