/*
 * Checks the favourites screen: it lists the favourites, offers a button that leads to region
 * choice, and deletes rows only after a confirmation. The test puts two resorts straight into the
 * shared FavoritesManager and then opens the screen. Row 0 of the list is the header holding the
 * add button, and the favourites follow from row 1 in the order they were added. A restart is
 * simulated by clearing the manager's static instance so that it is rebuilt from the saved
 * preferences.
 */
package com.renravel.snowreport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.renravel.snowreport.utilities.FavoritesManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

/** Managing favourites: the list, adding more, deleting after a confirmation; what is left survives a restart. */
@RunWith(RobolectricTestRunner.class)
public class ManageFavoritesTest {

	@After
	public void tearDown() throws Exception {
		AppRun.stopServer();
	}

	private static String label(ListView list, int position) throws Exception {
		// Waits until the row at that position has been laid out, because getChildAt only returns
		// rows that have been drawn.
		AppRun.waitFor(() -> list.getChildCount() > position, 2000);
		return ((TextView) list.getChildAt(position).findViewById(R.id.label)).getText().toString();
	}

	private static void delete(ListView list, int position, int button) throws Exception {
		// The delete button opens a confirmation dialog rather than removing the row at once.
		list.getChildAt(position).findViewById(R.id.deleteButton).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Are you sure you want to remove this resort from your favorites?", shadowOf(dialog).getMessage());
		dialog.getButton(button).performClick();
		// Without this idle the click would not yet have reached the activity, and the count would
		// be read too early.
		shadowOf(Looper.getMainLooper()).idle(); // the dialog hands the click on through the main looper
	}

	@Test
	public void listsAddsAndDeletesFavouritesThatSurviveARestart() throws Exception {
		AppRun.startServer();
		LoadingScreenActivity loading = AppRun.launch(new Intent(RuntimeEnvironment.getApplication(), LoadingScreenActivity.class));
		AppRun.waitForStartedActivity(loading, 60000);
		// Both resorts are added before the screen opens, so its list is built with them already
		// present.
		FavoritesManager.getSharedManager().addResortWithId("303001");
		FavoritesManager.getSharedManager().addResortWithId("801001");

		ManageFavoritesActivity manage = AppRun.launch(new Intent(loading, ManageFavoritesActivity.class));
		ListView list = manage.findViewById(R.id.favoritesList);
		assertEquals("Elk Ridge", label(list, 1));
		assertEquals("Wasatch Peak", label(list, 2));

		list.getChildAt(0).findViewById(R.id.newResortsButton).performClick();
		assertEquals(ChooseResortsActivity.class.getName(), shadowOf(manage).getNextStartedActivity().getComponent().getClassName());

		delete(list, 1, DialogInterface.BUTTON_NEGATIVE);
		// Three rows are the header plus the two favourites that are still there.
		assertEquals("'No' keeps it", 3, list.getCount());
		delete(list, 1, DialogInterface.BUTTON_POSITIVE);
		assertEquals(2, list.getCount());
		assertEquals("Wasatch Peak", label(list, 1));

		// A restart builds the manager again from the saved preferences.
		ReflectionHelpers.setStaticField(FavoritesManager.class, "sharedManager", null);
		FavoritesManager restarted = FavoritesManager.getSharedManager();
		assertEquals(1, restarted.getNumberOfResorts());
		assertFalse(restarted.hasResortWithId("303001"));
		assertTrue(restarted.hasResortWithId("801001"));
		// The name comes back even though the saved list holds only ids and flags, and the flag
		// set when the resort was added is kept.
		assertEquals("Wasatch Peak", restarted.getResortAtIndex(0).get("name"));
		assertEquals("true", restarted.getResortAtIndex(0).get("notifications_enabled"));
	}
}
