/*
 * Checks the default user that the app creates, then creates a second user with two tags, makes it
 * active and applies a map of count changes. Counts that drop to zero or below are removed, and
 * negative changes for unknown tags are ignored. The test also expects that creating a user twice
 * and activating an unknown user both throw ZBiMInvalidOperationException.
 */
package com.renravel.zbim;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.renravel.zbim.exceptions.ZBiMInvalidOperationException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;

/** The user set up by SnowReportApplication.setupActiveUser, and a caller's own user with tag counts. */
@RunWith(RobolectricTestRunner.class)
public class ZbimUsersTest {
	@Test
	public void usersAndTheirTagCounts() {
		String appUser = ZBiM.getActiveUser();
		assertNotNull("setupActiveUser made a default user", appUser);
		assertTrue(ZBiM.getUserIDs().contains(appUser));

		String skier = ZBiM.generateDefaultUserID();
		// The new user starts with each of the given tags at a count of 1, which the worked
		// numbers below rely on.
		ZBiM.createUser(skier, new String[] {"snow", "gear"});
		ZBiM.setActiveUser(skier);
		assertEquals(skier, ZBiM.getActiveUser());
		assertTrue(ZBiM.getUserIDs().containsAll(java.util.Arrays.asList(appUser, skier)));

		HashMap<String, Integer> used = new HashMap<>();
		used.put("gear", 3);     // 1 + 3
		used.put("snow", -1);    // 1 - 1: dropped
		used.put("powder", 2);   // new
		used.put("ice", -2);     // not there, not added
		// The update applies to the active user, which is now the new user and not the app's
		// default user.
		ZBiM.updateTagUsageCounts(used);

		// The test asserts this exact order, so the tags must come back in this order.
		assertArrayEquals(new String[] {"gear", "powder"}, ZBiM.getTagsForUser(skier));
		HashMap<String, Long> counts = new HashMap<>();
		counts.put("gear", 4L);
		counts.put("powder", 2L);
		assertEquals(counts, ZBiM.getTagUsageCountsForUser(skier));
		// The app's default user was given no tags and the update did not touch it, so its tag
		// list is empty.
		assertEquals(0, ZBiM.getTagsForUser(appUser).length);

		try {
			ZBiM.createUser(skier, null);
			fail("a user was created twice");
		} catch (ZBiMInvalidOperationException expected) {
		}
		try {
			ZBiM.setActiveUser("nobody");
			fail("an unknown user became active");
		} catch (ZBiMInvalidOperationException expected) {
		}
	}
}
