/*
 * Runs a first start against the local content server. The loading screen downloads the content
 * database and then asks for the main screen. The test opens the database itself to check it has
 * regions, then launches the intent the loading screen gave. The main screen opens on the resorts
 * tab with its list.
 */
package com.renravel.snowreport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.TabHost;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/** The app's start: Application, loading screen, the snow database downloaded, then the main screen. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

	@After
	public void tearDown() throws Exception {
		AppRun.stopServer();
	}

	@Test
	public void startsFromLauncherToResortsTab() throws Exception {
		AppRun.startServer();
		SnowReportApplication app = (SnowReportApplication) RuntimeEnvironment.getApplication();

		LoadingScreenActivity loading = AppRun.launch(new Intent(app, LoadingScreenActivity.class));
		// Returns the intent the loading screen started, or null after 30 s.
		Intent next = AppRun.waitForStartedActivity(loading, 30000);
		assertNotNull("the loading screen starts the main screen", next);
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

		File db = new File(app.getContentDBPath());
		assertTrue("the content database was downloaded", db.isFile());
		// Opened read-only and closed by try-with-resources, so the test leaves the app's database
		// file as it was.
		try (SQLiteDatabase sql = SQLiteDatabase.openDatabase(db.getPath(), null, SQLiteDatabase.OPEN_READONLY);
				Cursor c = sql.rawQuery("select count(*) from regions", null)) {
			c.moveToFirst();
			assertTrue("it holds the regions", c.getInt(0) > 0);
		}

		// Launches the exact intent the loading screen produced, with any extras it set.
		MainActivity main = AppRun.launch(next);
		TabHost tabs = main.findViewById(R.id.newResortsTabHost);
		assertEquals("ResortTab", tabs.getCurrentTabTag());
		assertNotNull(tabs.getCurrentView().findViewById(R.id.resorts_list_view));
	}
}
