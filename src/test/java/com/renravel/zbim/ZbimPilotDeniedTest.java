/*
 * Starts the test service so that metadata requests get error code 3, records the states the SDK
 * broadcasts, and checks that it reaches both PilotProgramDisallowed and MissingDB. Opening the
 * hub must then throw a state exception typed DeniedAccessToPilotProgram that carries the app's
 * content_no_longer_available text.
 */
package com.renravel.zbim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;

import com.renravel.snowreport.AppRun;
import com.renravel.zbim.exceptions.ZBiMErrorType;
import com.renravel.zbim.exceptions.ZBiMStateException;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** Metadata errorCode 3 (pilot program access denied): no content, and the hub refuses with the user message. */
@RunWith(RobolectricTestRunner.class)
public class ZbimPilotDeniedTest {
	@ClassRule
	public static final ExternalResource SERVICE = ZbimService.forClass("{\"metadata\": {\"errorCode\": \"3\", \"errorMessage\": \"Not in the pilot program\"}}");

	@Test
	public void errorCodeThreeDeniesThePilotProgram() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// The recorder is registered before the wait so that states set while the SDK starts are
		// captured. Its list is filled by the receiver while this thread polls it.
		List<ZBiMState> states = ZbimService.recordStates(app);

		// Both states must appear, but their order is not checked.
		assertTrue(AppRun.waitFor(() -> states.contains(ZBiMState.PilotProgramDisallowed) && states.contains(ZBiMState.MissingDB), 60000));
		assertFalse(ZBiM.isReady());
		try {
			ZBiM.launchContentHubActivity();
			fail("the hub opened without pilot program access");
		} catch (ZBiMStateException e) {
			assertEquals(ZBiMErrorType.DeniedAccessToPilotProgram, e.getErrorType());
			// The user-facing message comes from the app's string resources, so the test compares
			// it against the same resource.
			assertEquals(app.getString(R.string.content_no_longer_available), e.getUserMessage());
		}
	}
}
