/*
 * Starts the SDK against the service rule set with sign_with, records its states and waits for
 * MissingDB. Unlike the bad-checksum case, DownloadingDB must never appear, and no checksum is
 * saved.
 */
package com.renravel.zbim;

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

/** Metadata signed with a key that is not pubkey.der's is refused; nothing is downloaded. */
@RunWith(RobolectricTestRunner.class)
public class ZbimBadSignatureTest {
	@ClassRule
	public static final ExternalResource SERVICE = ZbimService.forClass("{\"sign_with\": \"tls\"}");

	@Test
	public void wronglySignedMetadataLeavesTheSdkWithoutContent() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		List<ZBiMState> states = ZbimService.recordStates(app);

		assertTrue(AppRun.waitFor(() -> states.contains(ZBiMState.MissingDB), 60000));
		// Checked after MissingDB is seen, so the list holds every state up to that point.
		assertFalse(states.contains(ZBiMState.DownloadingDB));
		assertFalse(ZBiM.isReady());
		assertNull(app.getSharedPreferences("com.renravel.zbim", Context.MODE_PRIVATE).getString("dbChecksum", null));
	}
}
