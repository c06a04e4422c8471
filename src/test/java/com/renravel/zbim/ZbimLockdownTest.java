/*
 * Starts the test service so that metadata requests get error code 1, then checks that the SDK
 * ends up disabled and not ready, and that opening the content hub throws a state exception of
 * type SDKDisabledState.
 */
package com.renravel.zbim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.renravel.snowreport.AppRun;
import com.renravel.zbim.exceptions.ZBiMErrorType;
import com.renravel.zbim.exceptions.ZBiMStateException;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Metadata errorCode 1 (invalid nonce): the SDK locks down (Disabled) and refuses to open the hub. */
@RunWith(RobolectricTestRunner.class)
public class ZbimLockdownTest {
	@ClassRule
	public static final ExternalResource SERVICE = ZbimService.forClass("{\"metadata\": {\"errorCode\": \"1\", \"errorMessage\": \"Invalid nonce\"}}");

	@Test
	public void errorCodeOneDisablesTheSdk() throws Exception {
		// The disabled state is set asynchronously after the metadata answer arrives, so the test
		// polls for up to 60 s instead of checking right away.
		assertTrue(AppRun.waitFor(ZBiM::isDisabled, 60000));
		assertFalse(ZBiM.isReady());
		try {
			ZBiM.launchContentHubActivity();
			fail("the hub opened while disabled");
		} catch (ZBiMStateException e) {
			assertEquals(ZBiMErrorType.SDKDisabledState, e.getErrorType());
		}
	}
}
