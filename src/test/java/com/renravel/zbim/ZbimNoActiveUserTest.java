/*
 * Runs under SdkHostApplication, checks that no user is active, and expects launching the hub at a
 * URI to throw ZBiMInvalidOperationException. There is no class rule, so no test service is
 * started.
 */
package com.renravel.zbim;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.renravel.zbim.exceptions.ZBiMInvalidOperationException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The hub cannot be opened before the host app has an active user. */
@RunWith(RobolectricTestRunner.class)
@Config(application = SdkHostApplication.class)
public class ZbimNoActiveUserTest {
	@Test
	public void hubNeedsAnActiveUser() throws Exception {
		assertNull(ZBiM.getActiveUser());
		try {
			ZBiM.launchContentHubActivity("zbimdb://snowreport/hubs/snow.html");
			fail("the hub opened without an active user");
		} catch (ZBiMInvalidOperationException expected) {
		}
	}
}
