/*
 * Starts the SDK against the service rule set with tamper_db and records its state changes. The
 * test waits for MissingDB, then checks that a download took place. It also checks that afterwards
 * no checksum is saved and no .db file remains in the app's files directory.
 */
package com.renravel.zbim;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import com.renravel.snowreport.AppRun;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** A downloaded DB whose SHA-1 is not the signed checksum is thrown away; the SDK is not Ready. */
@RunWith(RobolectricTestRunner.class)
public class ZbimBadChecksumTest {
	@ClassRule
	public static final ExternalResource SERVICE = ZbimService.forClass("{\"tamper_db\": true}");

	@Test
	public void databaseFailingItsChecksumIsNotSwappedIn() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		List<ZBiMState> states = ZbimService.recordStates(app);

		// Waits up to 60 seconds; DownloadingDB seen before MissingDB shows the rejection came
		// after the download.
		assertTrue(AppRun.waitFor(() -> states.contains(ZBiMState.MissingDB), 60000));
		assertTrue("the DB was downloaded", states.contains(ZBiMState.DownloadingDB));
		assertFalse(ZBiM.isReady());
		assertNull(app.getSharedPreferences("com.renravel.zbim", Context.MODE_PRIVATE).getString("dbChecksum", null));
		// An empty array means no file ending in .db is left.
		assertArrayEquals(new String[0], app.getFilesDir().list((dir, name) -> name.endsWith(".db")));
	}
}
