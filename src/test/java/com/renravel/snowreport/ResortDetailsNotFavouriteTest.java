package com.renravel.snowreport;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Resort details for a resort that is not a favourite close at once, loading nothing. */
@RunWith(RobolectricTestRunner.class)
public class ResortDetailsNotFavouriteTest {

	@After
	public void tearDown() throws Exception {
		AppRun.stopServer();
	}

	@Test
	public void resortThatIsNotAFavouriteCloses() throws Exception {
		ResortDetailsTest.loadApp();
		ResortDetailsActivity details = ResortDetailsTest.openDetails(ResortDetailsTest.ELK_RIDGE);
		assertTrue(details.isFinishing());
		assertNull(ResortDetailsTest.loadedUrl(details));
	}
}
